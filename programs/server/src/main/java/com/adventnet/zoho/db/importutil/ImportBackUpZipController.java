package com.adventnet.zoho.db.importutil;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.zoho.sas.container.AppResources;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Workspaces restored from a backup zip of this or another server (see
 * ZDBImportAPI.createCompleteDB), or created from a template's data dictionary.
 */
public class ImportBackUpZipController {

    public static long importCrossServiceXml(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
        return importCrossServiceXml(httpServletRequest, httpServletResponse, null);
    }

    /**
     * Restores the backup zip of the request (attribute FILE_INPUT_STREAM, else the uploaded file)
     * as the workspace newDBName, or DBNAME when that is null; its tables get their data unless
     * WITHDATA is false. An encrypted zip is opened with PASSWORD. Gives the workspace's id.
     */
    public static Long importCrossServiceXml(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String newDBName) throws Exception {
        ZDBRequestHttpImpl request = new ZDBRequestHttpImpl(httpServletRequest);
        String dbName = newDBName != null ? newDBName : request.getRequiredParam("DBNAME");
        if (request.getAttribute("FILE_INPUT_STREAM") == null) {
            ArrayList<UploadedFileItem> files = (ArrayList) httpServletRequest.getAttribute("MULTIPART_FORM_REQUEST");
            if (files == null || files.isEmpty()) {
                throw new ZDBException(ZDBImportErrorCodes.FILE_EMPTY, null, null);
            }
            request.setAttribute("FILE_INPUT_STREAM", new FileInputStream(files.get(0).getUploadedFile()));
        }
        return ZDBImportAPI.createCompleteDB(request, dbName, request.getBooleanParam("WITHDATA", true), true, true, request.getParam("PASSWORD"), null);
    }

    /**
     * Creates the workspace DBNAME from the template data dictionary XMLTODB (a file name of the
     * server's conf/Templates folder, ".xml" optional); gives the workspace's id.
     */
    public static long importCrossServiceXmlForZROP(ZDBRequestHttpImpl request, HttpServletResponse httpServletResponse) throws Exception {
        String xmlName = new File(request.getRequiredParam("XMLTODB")).getName();
        File template = new File(new File(AppResources.getProperty("server.dir"), "conf/Templates"), xmlName.endsWith(".xml") ? xmlName : xmlName + ".xml"); // No I18N
        DataObject dao = ZDBImportAPI.createDBFromXMLSource(request, template.getPath(), false);
        return (Long) dao.getFirstRow("ZDBDatabase").get(1);
    }
}
