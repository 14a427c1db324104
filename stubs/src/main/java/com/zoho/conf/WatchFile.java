// Stand-in for the maker's configuration library.
package com.zoho.conf;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Runs an action once a file is created (at once when it is there already), watching its folder in a thread of its own. */
public class WatchFile
{
	private static final Logger LOGGER = Logger.getLogger(WatchFile.class.getName());

	private final File file;
	private final Runnable action;

	public WatchFile(File file, Runnable action)
	{
		this.file = file;
		this.action = action;
	}

	/** Starts watching and returns at once. */
	public void start()
	{
		Thread watcher = new Thread(this::watch, "WatchFile-" + file.getName());
		watcher.setDaemon(true);
		watcher.start();
	}

	private void watch()
	{
		Path dir = file.getAbsoluteFile().getParentFile().toPath();
		try (WatchService service = FileSystems.getDefault().newWatchService())
		{
			dir.register(service, StandardWatchEventKinds.ENTRY_CREATE);
			while (!file.exists())
			{
				WatchKey key = service.take();
				key.pollEvents();
				key.reset();
			}
			action.run();
		}
		catch (IOException e)
		{
			LOGGER.log(Level.SEVERE, "Could not watch " + file, e);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
