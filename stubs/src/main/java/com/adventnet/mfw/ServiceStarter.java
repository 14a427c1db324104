// Stand-in for the maker's application framework: its boot in a servlet container (the persistence start, then the services that <server.home>/conf/services.conf lists).
package com.adventnet.mfw;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.AppResources;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * When the web app starts: the persistence layer (its tables from conf/<module>/schema), the scheduler's enabled tasks, then each
 * service of conf/services.conf (one class name a line, '#' starts a comment) is created, and then
 * each is started, in the listed order; a failure stops the web app from starting. When it stops:
 * the services are stopped, then destroyed, in reverse order.
 */
public class ServiceStarter implements ServletContextListener
{
	private static final Logger LOGGER = Logger.getLogger(ServiceStarter.class.getName());

	private final List<Service> services = new ArrayList<>();

	@Override
	public void contextInitialized(ServletContextEvent event)
	{
		String conf = AppResources.SERVER_HOME + File.separator + "conf";
		try
		{
			PersistenceInitializer.initialize(conf);
			com.adventnet.taskengine.internal.SchedulerBean.armEnabled();
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			for (String line : Files.readAllLines(new File(conf, "services.conf").toPath(), StandardCharsets.UTF_8))
			{
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#"))
				{
					Service service = (Service) Class.forName(line, true, loader).getDeclaredConstructor().newInstance();
					service.create(null);
					services.add(service);
				}
			}
			for (Service service : services)
			{
				LOGGER.log(Level.INFO, "Starting {0}", service.getClass().getName());
				service.start();
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("The server's start failed", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event)
	{
		List<Service> reverse = new ArrayList<>(services);
		Collections.reverse(reverse);
		for (Service service : reverse)
		{
			try
			{
				service.stop();
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Stopping " + service.getClass().getName() + " failed", e);
			}
		}
		for (Service service : reverse)
		{
			try
			{
				service.destroy();
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Destroying " + service.getClass().getName() + " failed", e);
			}
		}
		services.clear();
	}
}
