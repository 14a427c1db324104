// Stand-in for the maker's service desk library: Active Directory reached over LDAP (JNDI).
package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.ADAuthenticationUtil;

import java.util.ArrayList;
import java.util.Properties;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/** Reads a domain's organisational units and users from Active Directory. */
public class WorkStationDiscoverUtil
{
	private static final WorkStationDiscoverUtil INSTANCE = new WorkStationDiscoverUtil();

	public static WorkStationDiscoverUtil getInstance()
	{
		return INSTANCE;
	}

	/** The distinguished names of the domain's organisational units. */
	public ArrayList<String> getOUsInDomain(String domainName, String serverName, String userName, String password) throws NamingException
	{
		ArrayList<String> ous = new ArrayList<>();
		DirContext context = ADAuthenticationUtil.connect(serverName, domainName, userName, password);
		try
		{
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[] { "distinguishedName" });
			NamingEnumeration<SearchResult> results = context.search(base(domainName), "(objectClass=organizationalUnit)", controls);
			while (results.hasMore())
			{
				ous.add(results.next().getNameInNamespace());
			}
		}
		finally
		{
			context.close();
		}
		return ous;
	}

	/** The given attributes of the user whose attribute fieldName is user; an attribute the user lacks is left out. */
	public Properties getADUserInfo(String domainName, String serverName, String user, String userName, String password, ArrayList<String> attributes, String fieldName) throws NamingException
	{
		DirContext context = ADAuthenticationUtil.connect(serverName, domainName, userName, password);
		try
		{
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(attributes.toArray(new String[0]));
			NamingEnumeration<SearchResult> results = context.search(base(domainName), "(&(objectClass=user)(" + fieldName + "={0}))", new Object[] { user }, controls);
			if (!results.hasMore())
			{
				throw new NameNotFoundException("No user " + user + " in " + domainName);
			}
			Attributes found = results.next().getAttributes();
			Properties props = new Properties();
			for (String name : attributes)
			{
				Attribute attribute = found.get(name);
				if (attribute != null && attribute.get() != null)
				{
					props.setProperty(name, attribute.get().toString());
				}
			}
			return props;
		}
		finally
		{
			context.close();
		}
	}

	/** The domain's canonical name as the directory gives it (e.g. "corp.example.com"). */
	public String getDomainName(String domainName, String domainController, String userName, String password) throws NamingException
	{
		DirContext context = ADAuthenticationUtil.connect(domainController, domainName, userName, password);
		try
		{
			Attribute canonical = context.getAttributes(base(domainName), new String[] { "canonicalName" }).get("canonicalName");
			String name = canonical == null ? domainName : canonical.get().toString();
			return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
		}
		finally
		{
			context.close();
		}
	}

	private static String base(String domainName)
	{
		return "DC=" + domainName.replace(".", ",DC=");
	}
}
