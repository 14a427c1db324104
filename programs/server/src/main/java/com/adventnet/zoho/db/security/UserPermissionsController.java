package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The shares of a database's views, as maps of recipient (e-mail id or group name, row slot 0) to
 * sharer (e-mail id, slot 16) to the permission rows: 1 to 15 the permission flags, 17 the view id,
 * 18 its name, 19 its type, 21 the sharer's ZUID, 22 the recipient's id, 23 the filter criteria,
 * 24 the inherit flag and 25 the permission id.
 */
public class UserPermissionsController {
    /** The zaId of the shares common to every domain of a client portal. */
    static final String COMMON_DOMAIN_ZAID = "-100"; // No I18N

    public static HashMap getCommonDomainPermissionsForDB(Long dbId, ZDBRequest request) throws Exception {
        return getShareDetailsForDB(dbId, request, COMMON_DOMAIN_ZAID);
    }

    /** Group shares: of every domain for a null zaId, of the main domain for "-1", else of that domain. */
    public static HashMap getGroupPermissionsForDB(Long dbId, String zaId, ZDBRequest request) throws Exception {
        String zaIdCri = zaId == null ? "(1 = 1)" : ZDBSecurityAPI.getZAIDCriteriaForGroups("gm.ZAID", "-1".equals(zaId) ? null : zaId, true); // No I18N
        String sql = SQLQueryAPI.getSQLString("ZDBGetGroupShareDetailsOfDB", new Object[][] {{"DBID", dbId}, {"GRP_ZAID_CRI", zaIdCri}});
        return groupByRecipientAndSharer(SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId)));
    }

    /** User shares of the main domain. */
    public static HashMap getShareDetailsForDB(Long dbId, ZDBRequest request) throws Exception {
        return getShareDetailsForDB(dbId, request, null);
    }

    public static HashMap getShareDetailsForDB(Long dbId, ZDBRequest request, String zaId) throws Exception {
        String sql = SQLQueryAPI.getSQLString("ZDBGetUserShareDetailsOfDB", new Object[][] {{"DBID", dbId}, {"ZPER_ZAID_CRI", ZDBSecurityAPI.getZAIDCriteria("zper.SHAREDTOZAID", zaId)}});
        return groupByRecipientAndSharer(SQLQueryAPI.getAsListOfArray(sql, new RptSQLAdapter(dbId)));
    }

    private static HashMap groupByRecipientAndSharer(ArrayList<Object[]> rows) {
        HashMap<String, HashMap<String, ArrayList<Object[]>>> shares = new LinkedHashMap<String, HashMap<String, ArrayList<Object[]>>>();
        for (Object[] row : rows) {
            HashMap<String, ArrayList<Object[]>> bySharer = shares.computeIfAbsent(String.valueOf(row[0]), k -> new LinkedHashMap<String, ArrayList<Object[]>>());
            bySharer.computeIfAbsent(String.valueOf(row[16]), k -> new ArrayList<Object[]>()).add(row);
        }
        return shares;
    }
}
