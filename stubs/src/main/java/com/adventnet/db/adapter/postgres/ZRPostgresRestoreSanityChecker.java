// Stand-in for the maker's persistence library: the check of backups after they are taken; no backup framework publishes their status here, so its listener logs what it is sent.
package com.adventnet.db.adapter.postgres;

import com.adventnet.mfw.message.MessageListener;

import java.util.logging.Logger;

/** Checks that a database backup can be restored, once the backup framework reports it done. */
public class ZRPostgresRestoreSanityChecker
{
	private static final Logger LOGGER = Logger.getLogger(ZRPostgresRestoreSanityChecker.class.getName());

	/** Listens to the backup framework's status messages. */
	public class BackupListenerClass implements MessageListener
	{
		public void onMessage(Object message)
		{
			LOGGER.info("Backup status: " + message);
		}
	}
}
