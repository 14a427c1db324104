package com.zoho.reports.framework.phantomjs;

import com.zoho.reports.framework.customexport.ZRCustomExportInfo;
import com.zoho.reports.framework.customexport.ZRCustomExporter;

/** Image exports of views through the export server. */
public class ZRPhantomExporter extends ZRCustomExporter
{
	public ZRPhantomExporter(ZRCustomExportInfo info)
	{
		super(info);
	}
}
