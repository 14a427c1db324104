/*
 * Extends the HA patch sync. When a file or directory named sync_patch_dir exists under the server
 * home, it first pulls webapps/ROOT.war from the peer server and then runs the inherited patch
 * sync.
 */
package com.adventnet.zoho.db.onpremise.ha.mickeytemp;

import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.db.DataBaseHAImpl;
import com.zoho.mickey.ha.filereplication.FileReplicationHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPDatabaseHAImpl extends DataBaseHAImpl {
	
	public static final Logger LOGGER = Logger.getLogger(OPDatabaseHAImpl.class.getName());
	
	/**
	 * The server home is read once, when the class loads.
	 */
	private static String server_home = FileUtils.SERVER_HOME; 
	
	@Override
	protected void syncPatchDir() {
		LOGGER.log(Level.INFO, "[HA] Checking for sync patch dir");
		File syncPatch = new File(server_home + File.separator + "sync_patch_dir");
		if (syncPatch.exists()) {
			try {
			    LOGGER.log(Level.INFO, "[HA] Pulling ROOT.war from peer server");
				// The replication handler class is named by the HA config and created by
				// reflection on each sync.
				FileReplicationHandler replHandler = (FileReplicationHandler) Class.forName(config.ReplicationHandler()).newInstance();
				List<String> files = new ArrayList<>();
				files.add("webapps"+File.separator+"ROOT.war");
				replHandler.replicateFiles(config,files, null);
			} catch (Exception ex) {
				// Any failure stops the sync before the inherited step runs, reporting only the
				// cause's message.
				throw new RuntimeException("ERROR_IN_SYNCING_PATCH_AFTER_PPM "+ex.getMessage());
			}
		}
		super.syncPatchDir();
	}
	
}
