package com.adventnet.zoho.db.metadata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;

public class ListDBObjectsController {
    /** The database's default folder: [0] its id, [1] its name. */
    public static Object[] getDefaultFolderInfo(Long id) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ZDBFolder", "DBID"), id, QueryConstants.EQUAL)
                .and(Column.getColumn("ZDBFolder", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
        DataObject dao = DataAccess.get("ZDBFolder", crit);
        if (dao.isEmpty()) {
            throw new ZDBException(ZDBMetaDataErrorCodes.FOLDER_NOT_PRESENT);
        }
        Row folder = dao.getFirstRow("ZDBFolder");
        return new Object[] {folder.get(1), folder.get("FOLDERNAME")};
    }
}
