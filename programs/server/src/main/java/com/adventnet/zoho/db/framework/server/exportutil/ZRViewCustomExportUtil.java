package com.adventnet.zoho.db.framework.server.exportutil;

import com.zoho.reports.framework.customexport.ZRCustomExportInfo;
import com.zoho.reports.framework.customexport.ZRCustomExporter;

/**
 * Gives the exporter for a custom export of a view.
 */
public interface ZRViewCustomExportUtil {

	public ZRCustomExporter getCustomExportObj(ZRCustomExportInfo expInfo) throws Exception;
	public ZRCustomExporter getPhantomExportObj(ZRCustomExportInfo expInfo) throws Exception;
}

