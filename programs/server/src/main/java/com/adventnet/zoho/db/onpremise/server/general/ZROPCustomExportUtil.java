/*
 * Chooses the exporter for a custom export. If the export info asks for Chrome headless, a Chrome
 * headless exporter is built; otherwise creation is delegated to getPhantomExportObj. That makes
 * getPhantomExportObj the single place where PhantomJS exporters are constructed.
 */
package com.adventnet.zoho.db.onpremise.server.general;

import com.adventnet.zoho.db.framework.server.exportutil.ZRViewCustomExportUtil;
import com.zoho.reports.framework.chromeheadless.ZRChromeHeadlessExporter;
import com.zoho.reports.framework.customexport.ZRCustomExportInfo;
import com.zoho.reports.framework.customexport.ZRCustomExporter;
import com.zoho.reports.framework.phantomjs.ZRPhantomExporter;

public class ZROPCustomExportUtil implements ZRViewCustomExportUtil {

    @Override
    public ZRCustomExporter getCustomExportObj(ZRCustomExportInfo expInfo) throws Exception {
        if(expInfo.useChromeHeadless()){
            return new ZRChromeHeadlessExporter(expInfo);
        }
        return getPhantomExportObj(expInfo);
    }

    @Override
    public ZRCustomExporter getPhantomExportObj(ZRCustomExportInfo expInfo) throws Exception {
        return new ZRPhantomExporter(expInfo);
    }
}
