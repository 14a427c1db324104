// Stand-in for the maker's service desk library: Active Directory reached over LDAP (JNDI).
package com.adventnet.servicedesk.utils;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/** Signs in to an Active Directory domain controller. */
public class ADAuthenticationUtil
{
	private static final ADAuthenticationUtil INSTANCE = new ADAuthenticationUtil();

	public static ADAuthenticationUtil getInstance()
	{
		return INSTANCE;
	}

	/** Whether the user signs in to the domain controller with the password. */
	public boolean authenticateUser(String serverName, String domainName, String userName, String password) throws NamingException
	{
		try
		{
			connect(serverName, domainName, userName, password).close();
			return true;
		}
		catch (AuthenticationException e)
		{
			return false;
		}
	}

	/** A directory context of the domain controller (LDAP port 389), signed in as the user (user@domain unless given in full). */
	public static DirContext connect(String serverName, String domainName, String userName, String password) throws NamingException
	{
		if (password == null || password.isEmpty())
		{
			// LDAP takes a simple bind without a password as an anonymous one
			throw new AuthenticationException("No password given");
		}
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + serverName + ":389");
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, userName.contains("@") || userName.contains("\\") ? userName : userName + "@" + domainName);
		env.put(Context.SECURITY_CREDENTIALS, password);
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		env.put(Context.REFERRAL, "follow");
		return new InitialDirContext(env);
	}
}
