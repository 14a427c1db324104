package com.zoho.reports.framework.chromeheadless;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.za.ZAErrorCodes;
import com.phantomjs.export.api.CustomExport;
import com.zoho.chs.core.ChromeBrowser;
import com.zoho.reports.framework.customexport.ZRCustomExportInfo;
import com.zoho.reports.framework.customexport.ZRCustomExporter;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Image exports of views through the headless Chrome the server started (chromeheadless.backstage.serverip). */
public class ZRChromeHeadlessExporter extends ZRCustomExporter
{
	private static final Logger LOGGER = Logger.getLogger(ZRChromeHeadlessExporter.class.getName());
	private static final AtomicBoolean INITIALISED = new AtomicBoolean(false);

	public ZRChromeHeadlessExporter(ZRCustomExportInfo info)
	{
		super(info);
	}

	/** Whether an export has reached the headless Chrome. */
	public static boolean isChromeHeadlessInitialised()
	{
		return INITIALISED.get();
	}

	/** Runs the export once the headless Chrome answers; CHROMEHEADLESS_SERVER_DOWN when it does not. */
	@Override
	protected File export(CustomExport export) throws Exception
	{
		try
		{
			ChromeBrowser.connect();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Headless Chrome unreachable", e); // No I18N
			throw new ZDBException(ZAErrorCodes.CHROMEHEADLESS_SERVER_DOWN);
		}
		INITIALISED.set(true);
		export.getOptions().put("engine", "chrome");
		return super.export(export);
	}
}
