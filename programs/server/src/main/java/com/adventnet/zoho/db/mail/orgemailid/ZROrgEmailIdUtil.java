package com.adventnet.zoho.db.mail.orgemailid;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The addresses an organization may send the workspaces' mails from (ZROrgEmailIds: ID, ZSOID, EMAILID). */
public class ZROrgEmailIdUtil {
    private static final Logger LOGGER = Logger.getLogger(ZROrgEmailIdUtil.class.getName());

    /** The organization's address of the id, or null when the organization has no such address. */
    public String fetchEmailIdFromZsoId(Long orgEmailId, Long zsoId, Long dbId) throws Exception {
        Criteria criteria = new Criteria(new Column("ZROrgEmailIds", "ID"), orgEmailId, QueryConstants.EQUAL).and(new Column("ZROrgEmailIds", "ZSOID"), zsoId, QueryConstants.EQUAL);
        Row row = DataAccess.get("ZROrgEmailIds", criteria).getRow("ZROrgEmailIds");
        if (row == null) {
            LOGGER.log(Level.INFO, "No address {0} for the organization {1} of the workspace {2}", new Object[] {orgEmailId, zsoId, dbId});
            return null;
        }
        return (String) row.get("EMAILID");
    }
}
