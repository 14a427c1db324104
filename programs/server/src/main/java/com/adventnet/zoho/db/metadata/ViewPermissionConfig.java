package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.integ.RptSQLAdapter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The share entries of one view: the sharee's ZUID mapped to {read permission}.
 */
public class ViewPermissionConfig {
    private final Long objId;

    public ViewPermissionConfig(Long objId) {
        this.objId = objId;
    }

    public Map<Object, Object[]> getPermissions(ZDBRequest request) throws Exception {
        Map<Object, Object[]> permissions = new HashMap<>();
        try (Connection con = new RptSQLAdapter(objId).getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT ZUID, READ_PERM FROM ZDBViewPermissions WHERE OBJID = ? AND ZUID IS NOT NULL")) {
            ps.setLong(1, objId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    permissions.put(rs.getLong(1), new Object[]{rs.getInt(2) == 1});
                }
            }
        }
        return permissions;
    }

    /** A custom domain's members are shared to by their own ZUIDs, so the view's rows serve it too. */
    public Map<Object, Object[]> getPermissionsForForDomain(String name, ZDBRequest request) throws Exception {
        return getPermissions(request);
    }
}
