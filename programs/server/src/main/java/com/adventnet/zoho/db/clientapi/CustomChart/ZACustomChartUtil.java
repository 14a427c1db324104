package com.adventnet.zoho.db.clientapi.CustomChart;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.FilesListUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The files that the custom chart page (createCustomChart.jsp) loads. */
public class ZACustomChartUtil {
    private static final Logger LOGGER = Logger.getLogger(ZACustomChartUtil.class.getName());

    /**
     * Puts the script tags of the chart libraries (CHARTTHIRDPARTY_SRC, ZRJSCHARTS_SRC) and the path
     * of the style sheets (CSSPATH) in the request's attributes; a failure is logged and the page
     * goes without them.
     */
    public static void getFilesSrcAndAppendInReqAttributes(ZDBRequest req) {
        try {
            req.setAttribute("CHARTTHIRDPARTY_SRC", FilesListUtil.getScriptInclude(FilesListUtil.CHARTTHIRDPARTY, req)); // No I18N
            req.setAttribute("ZRJSCHARTS_SRC", FilesListUtil.getScriptInclude(FilesListUtil.ZRJSCHARTSLIST, req)); // No I18N
            req.setAttribute("CSSPATH", FilesListUtil.getCssPath(req)); // No I18N
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The custom chart page's files could not be listed", e); // No I18N
        }
    }
}
