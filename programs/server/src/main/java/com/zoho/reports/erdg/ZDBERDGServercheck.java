package com.zoho.reports.erdg;

import com.zoho.sas.container.AppResources;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Checks the diagram server now and then and logs when it goes down or comes back. */
public class ZDBERDGServercheck
{
	private static final Logger LOGGER = Logger.getLogger(ZDBERDGServercheck.class.getName());
	private static ScheduledExecutorService checker;
	private static volatile boolean serverUp = true;

	/** Starts the checks (every erdg.servercheck.interval seconds, 300 by default), once. */
	public static synchronized void startChecking()
	{
		if (checker != null)
		{
			return;
		}
		long seconds = Long.parseLong(AppResources.getProperty("erdg.servercheck.interval", "300").trim());
		checker = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "ERDGServerCheck"); // No I18N
			t.setDaemon(true);
			return t;
		});
		checker.scheduleWithFixedDelay(ZDBERDGServercheck::check, 0, seconds, TimeUnit.SECONDS);
	}

	static void check()
	{
		boolean up;
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(ERDGUtil.getServerURL()).openConnection();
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
			LOGGER.log(up ? Level.INFO : Level.SEVERE, "Diagram server {0} is {1}", new Object[] {ERDGUtil.getServerURL(), up ? "up" : "down"}); // No I18N
		}
		serverUp = up;
	}
}
