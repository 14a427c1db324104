package com.adventnet.zoho.db.gallery.migration.configuration.users;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zrop.ZAMIGRATEDUSERINFO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The ZAMigratedUserInfo rows: which users a migration brought over, and their status. */
public class ZAMigratedUserInfoRepository {

    /** The migrated users among the mail addresses; addresses without a user or without a row are left out. */
    public static List<ZAMigratedUser> getMigratedUsersInfoFromMailIds(ZDBRequest request, List<String> list) throws Exception {
        List<ZAMigratedUser> migratedUsers = new ArrayList<ZAMigratedUser>();
        HashMap<String, Long> emailVsZuid = ZDBZIDUtil.getZUIDsFromEmailIds(list, false);
        if (emailVsZuid.isEmpty()) {
            return migratedUsers;
        }
        Map<Long, String> zuidVsEmail = new HashMap<Long, String>();
        for (Map.Entry<String, Long> entry : emailVsZuid.entrySet()) {
            zuidVsEmail.put(entry.getValue(), entry.getKey());
        }
        DataObject dobj = DataAccess.get(ZAMIGRATEDUSERINFO.TABLE, new Criteria(new Column(ZAMIGRATEDUSERINFO.TABLE, ZAMIGRATEDUSERINFO.ZUID), zuidVsEmail.keySet().toArray(), QueryConstants.IN));
        Iterator<Row> rows = dobj.getRows(ZAMIGRATEDUSERINFO.TABLE);
        while (rows.hasNext()) {
            Row row = rows.next();
            Long zuid = row.getLong(ZAMIGRATEDUSERINFO.ZUID);
            migratedUsers.add(new ZAMigratedUser(zuid, zuidVsEmail.get(zuid), row.getInt(ZAMIGRATEDUSERINFO.STATUS)));
        }
        return migratedUsers;
    }

    public static void updateMigratedUserInfoStatusAsActive(ZDBRequest request, List<Long> list) throws Exception {
        if (list.isEmpty()) {
            return;
        }
        UpdateQueryImpl query = new UpdateQueryImpl(ZAMIGRATEDUSERINFO.TABLE);
        query.setUpdateColumn(ZAMIGRATEDUSERINFO.STATUS, ZAMigratedUser.STATUS_ACTIVE);
        query.setCriteria(new Criteria(new Column(ZAMIGRATEDUSERINFO.TABLE, ZAMIGRATEDUSERINFO.ZUID), list.toArray(), QueryConstants.IN));
        DataAccess.update(query);
    }

    /** Drops the rows of the users, given as comma separated ZUIDs. */
    public static void deleteMigratedUsersInfo(ZDBRequest request, String zuIdsCSV) throws Exception {
        if (zuIdsCSV.isEmpty()) {
            return;
        }
        List<Long> zuids = new ArrayList<Long>();
        for (String zuid : zuIdsCSV.split(",")) {
            zuids.add(Long.valueOf(zuid.trim()));
        }
        DataAccess.delete(new Criteria(new Column(ZAMIGRATEDUSERINFO.TABLE, ZAMIGRATEDUSERINFO.ZUID), zuids.toArray(), QueryConstants.IN));
    }
}
