package com.zoho.reports.framework.phantomjs;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.zoho.sas.container.AppResources;

/** Checks the dedicated export server now and then and logs when it goes down or comes back. */
public class PhantomStatusCheck
{
	private static final Logger LOGGER = Logger.getLogger(PhantomStatusCheck.class.getName());
	private static ScheduledExecutorService checker;
	private static volatile boolean serverUp = true;

	/** Starts the checks (every phantom.status.check.interval seconds, 300 by default), once. */
	public static synchronized void startChecking()
	{
		if (checker != null)
		{
			return;
		}
		String interval = AppResources.getProperty("phantom.status.check.interval");
		long seconds = interval == null ? 300 : Long.parseLong(interval.trim());
		checker = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "PhantomStatusCheck"); // No I18N
			t.setDaemon(true);
			return t;
		});
		checker.scheduleWithFixedDelay(PhantomStatusCheck::check, 0, seconds, TimeUnit.SECONDS);
	}

	static void check()
	{
		boolean up;
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(PhantomServerUtil.getPhantomServer()).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			up = conn.getResponseCode() < 500;
			conn.disconnect();
		}
		catch (Exception e)
		{
			up = false;
		}
		if (up != serverUp)
		{
			LOGGER.log(up ? Level.INFO : Level.SEVERE, "Export server {0} is {1}", new Object[] {PhantomServerUtil.getPhantomServer(), up ? "up" : "down"}); // No I18N
		}
		serverUp = up;
	}
}
