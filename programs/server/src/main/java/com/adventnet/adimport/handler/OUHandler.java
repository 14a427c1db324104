package com.adventnet.adimport.handler;

import com.adventnet.adimport.util.ADUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The organizational units (OUs) of the directory domains: kept in ADOrganizationalUnits (OUID,
 * DOMAINID, OUNAME, DISTINGUISHEDNAME, OBJECTTYPE, ISUSERSIMPORTED) and read from the directory
 * over LDAP, as are the users inside them.
 */
public class OUHandler {

    private static final Logger LOGGER = Logger.getLogger(OUHandler.class.getName());
    static final String OU_TABLE = "ADOrganizationalUnits";
    private static final int LDAP_PORT = 389;
    private static final String CONNECT_TIMEOUT_MILLIS = "10000";

    public static DataObject getOUsDO(Long domainId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(OU_TABLE, "DOMAINID"), domainId, 0);
        return ADUtil.getPersistence(null).get(OU_TABLE, criteria);
    }

    /**
     * Stores the OUs (distinguished names) of the domain that are not stored yet. On a refresh the
     * stored OUs that the directory no longer lists are removed.
     */
    public static void populateOUs(List<?> ousFromAD, Long domainId, String domainName, boolean isRefresh, String objectType) throws Exception {
        Persistence persistence = ADUtil.getPersistence(null);
        Set<String> listed = new LinkedHashSet<>();
        for (Object ou : ousFromAD) {
            if (ou != null) {
                listed.add(String.valueOf(ou));
            }
        }
        DataObject stored = getOUsDO(domainId);
        Set<String> storedNames = new LinkedHashSet<>();
        List<Long> gone = new ArrayList<>();
        if (stored.containsTable(OU_TABLE)) {
            Iterator<?> rows = stored.getRows(OU_TABLE);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String dn = (String) row.get("DISTINGUISHEDNAME");
                storedNames.add(dn);
                if (isRefresh && !listed.contains(dn)) {
                    gone.add((Long) row.get("OUID"));
                }
            }
        }
        if (!gone.isEmpty()) {
            persistence.delete(new Criteria(Column.getColumn("ADOUsRelationInfo", "OUID"), gone.toArray(new Long[0]), 8));
            persistence.delete(new Criteria(Column.getColumn(OU_TABLE, "OUID"), gone.toArray(new Long[0]), 8));
        }
        DataObject added = new WritableDataObject();
        long nextId = getMaxOUId(persistence) + 1;
        for (String dn : listed) {
            if (storedNames.contains(dn)) {
                continue;
            }
            Row row = new Row(OU_TABLE);
            row.set("OUID", nextId++);
            row.set("DOMAINID", domainId);
            row.set("OUNAME", getOUName(dn));
            row.set("DISTINGUISHEDNAME", dn);
            row.set("OBJECTTYPE", objectType);
            row.set("ISUSERSIMPORTED", false);
            added.addRow(row);
        }
        if (!added.isEmpty()) {
            persistence.add(added);
        }
        LOGGER.log(Level.INFO, "OUs of the domain {0}: {1} listed by the directory, {2} removed", new Object[]{domainName, listed.size(), gone.size()});
    }

    private static long getMaxOUId(Persistence persistence) throws Exception {
        long max = 0;
        DataObject all = persistence.get(OU_TABLE, (Criteria) null);
        if (all.containsTable(OU_TABLE)) {
            Iterator<?> rows = all.getRows(OU_TABLE);
            while (rows.hasNext()) {
                max = Math.max(max, ((Number) ((Row) rows.next()).get("OUID")).longValue());
            }
        }
        return max;
    }

    /** "Sales" of "OU=Sales,OU=India,DC=corp,DC=com". */
    static String getOUName(String distinguishedName) {
        String first = distinguishedName.split("(?<!\\\\),", 2)[0];
        int eq = first.indexOf('=');
        return eq < 0 ? first : first.substring(eq + 1);
    }

    /** "DC=corp,DC=com" of "corp.com". */
    static String getDomainBase(String domainName) {
        StringBuilder base = new StringBuilder();
        for (String part : domainName.split("\\.")) {
            if (!part.isEmpty()) {
                base.append(base.length() == 0 ? "" : ",").append("DC=").append(part);
            }
        }
        return base.toString();
    }

    static DirContext connect(String serverName, String domainName, String userName, String password) throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + serverName + ":" + LDAP_PORT);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        String principal = userName.contains("@") || userName.contains("\\") ? userName : userName + "@" + domainName;
        env.put(Context.SECURITY_PRINCIPAL, principal);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put("com.sun.jndi.ldap.connect.timeout", CONNECT_TIMEOUT_MILLIS);
        env.put(Context.REFERRAL, "follow");
        return new InitialDirContext(env);
    }

    /** The distinguished names of all OUs of the domain, read from the directory. */
    static List<String> getOUsFromAD(String serverName, String domainName, String userName, String password) throws NamingException {
        List<String> ous = new ArrayList<>();
        DirContext context = connect(serverName, domainName, userName, password);
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[]{"distinguishedName"});
            NamingEnumeration<SearchResult> results = context.search(getDomainBase(domainName), "(objectClass=organizationalUnit)", controls);
            while (results.hasMore()) {
                ous.add(results.next().getNameInNamespace());
            }
        } finally {
            context.close();
        }
        return ous;
    }

    /**
     * The login names (sAMAccountName) of the users directly inside the selected OUs that changed
     * since the given time (yyyyMMddHHmmss, UTC), sorted and without repeats.
     */
    public String[] getADUsers(String serverName, String domainName, String userName, String password, Long[] selectedOUs, String lastImportTime) throws Exception {
        Set<String> users = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (selectedOUs == null || selectedOUs.length == 0) {
            return new String[0];
        }
        Map<Long, String> ouNames = getDistinguishedNames(selectedOUs);
        DirContext context = connect(serverName, domainName, userName, password);
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            controls.setReturningAttributes(new String[]{"sAMAccountName"});
            String filter = "(&(objectCategory=person)(objectClass=user)(whenChanged>=" + lastImportTime + ".0Z))";
            for (String dn : ouNames.values()) {
                NamingEnumeration<SearchResult> results = context.search(dn, filter, controls);
                while (results.hasMore()) {
                    Attribute login = results.next().getAttributes().get("sAMAccountName");
                    if (login != null && login.get() != null) {
                        users.add(login.get().toString());
                    }
                }
            }
        } finally {
            context.close();
        }
        return users.toArray(new String[0]);
    }

    private static Map<Long, String> getDistinguishedNames(Long[] ouIds) throws Exception {
        Map<Long, String> names = new java.util.LinkedHashMap<>();
        DataObject ous = ADUtil.getPersistence(null).get(OU_TABLE, new Criteria(Column.getColumn(OU_TABLE, "OUID"), ouIds, 8));
        if (ous.containsTable(OU_TABLE)) {
            Iterator<?> rows = ous.getRows(OU_TABLE);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                names.put((Long) row.get("OUID"), (String) row.get("DISTINGUISHEDNAME"));
            }
        }
        return names;
    }

    static Collection<Row> getOURows(Long domainId) throws Exception {
        List<Row> rows = new ArrayList<>();
        DataObject ous = getOUsDO(domainId);
        if (ous.containsTable(OU_TABLE)) {
            Iterator<?> it = ous.getRows(OU_TABLE);
            while (it.hasNext()) {
                rows.add((Row) it.next());
            }
        }
        return rows;
    }
}
