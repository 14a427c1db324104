package com.adventnet.zoho.db.metadata;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.api.ZDBReportClientAPIUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

/** The page ZDBListObjectsForDB: a workspace's views that the user may see, and its folders. */
public class ListDBObjectsController extends DefaultViewController {
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(viewCtx.getRequest());
        Long dbId = req.getRequiredLongParam("DBID");
        viewCtx.setViewModel(ZDBReportClientAPIUtil.getViewList(viewCtx.getRequest(), dbId, null, null));
        req.setAttribute("FOLDERS", ZDBReportClientAPIUtil.getFolderList(dbId, req));
    }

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
