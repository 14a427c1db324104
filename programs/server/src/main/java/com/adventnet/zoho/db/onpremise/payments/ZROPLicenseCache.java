/*
 * Keeps the license files in step with a shared node and re-validates the license when they
 * change. A node that changes its license calls updateLicenseChange, which pushes the six files in
 * relativeFileList to the shared node, turns off its own next reload and updates the cache's
 * modified time. The loader from getResourceLoader runs applyLicenseChange, which waits, pulls the
 * same files back, validates the license against its first user and refreshes install properties
 * and the license object. The reloadLicense flag is the state shared between these two paths.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.tools.prevalent.CMDClass;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.zoho.db.onpremise.server.distributedserver.ZAOPDistributedServerUtil;
import com.adventnet.zoho.db.onpremise.server.util.InstallTxt;
import com.adventnet.zoho.db.onpremise.server.util.ZROPRebrandUtilCache;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.resource.DefaultResourceManager;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class ZROPLicenseCache extends DefaultResourceManager<ZROPLicenseCache> {

	private static final Logger LOGGER = Logger.getLogger(ZROPLicenseCache.class.getName());
	private static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
	/**
	 * Must be declared before INSTANCE: static fields initialize in order, so the list exists when
	 * the constructor adds to it.
	 */
	private static List<String> relativeFileList = new ArrayList<>();
	private static final ZROPLicenseCache INSTANCE = new ZROPLicenseCache();
	/**
	 * Set to false by updateLicenseChange so that the next load skips validation;
	 * applyLicenseChange sets it back to true after one skip.
	 */
	private Boolean reloadLicense = true;

	public static ZROPLicenseCache getInstance() {
		return INSTANCE;
	}

	public void setReload(Boolean reloadLicense){
		this.reloadLicense = reloadLicense;
	}

	protected ZROPLicenseCache() {
		super("LICENSE_SETTINGS_CACHE");
		// Paths are relative, and each is pushed to or pulled from the shared node under this
		// name.
		relativeFileList.add(Paths.get("conf", "licDetails.txt").toString());
		relativeFileList.add(Paths.get("conf", "install.txt").toString());
		relativeFileList.add(Paths.get("lib", "AdventNetLicense.xml").toString());
		relativeFileList.add(Paths.get("lib", "product.dat").toString());
		relativeFileList.add(Paths.get("lib", "petinfo.dat").toString());
		relativeFileList.add(Paths.get("lib", "RegisteredLicense.xml").toString());
	}

	@Override
	protected ZROPLicenseCache getCachedResource() {
		return INSTANCE;
	}

	@Nonnull
	protected ThrowableBlockExecutor getResourceLoader() {
		return () -> applyLicenseChange();
	}

	public static void invalidateLicenseCache() {
		INSTANCE.setModifiedTime(System.currentTimeMillis());
	}

	private void applyLicenseChange() throws ZROPLicenseException {
		// When the last loaded time is -1, the load does nothing and the flag is left as it is.
		if(INSTANCE.getLastLoadedTime() != -1) {
			if(this.reloadLicense){
				sleep();
				LOGGER.log(Level.INFO, "[PC] Going to re-initialize license cache");
				// The files are pulled before validation, so the license file read below is the
				// shared copy.
				relativeFileList.stream().forEach(ZAOPDistributedServerUtil::pullFromSharedNode);
				String regLicFilePath = Paths.get(SERVER_HOME, "lib", "AdventNetLicense.xml").toAbsolutePath().normalize().toString();
				CMDClass cmd = new CMDClass();
				Vector users =cmd.getUserList(regLicFilePath);
				// A null or empty user list fails with an invalid-license-file reason; otherwise
				// only the first user is validated.
				if(users == null || users.size() == 0) {
					throw new ZROPLicenseException(ZROPLicenseConstants.ZROPReason.REGISTRATION_FAILED_INVALID_LIC_FILE, new NullPointerException("Users is null or empty "));
				}
				String user = (String) users.elementAt(0);
				Validation valid  = Validation.getInstance();
				boolean success = valid.doValidation(System.getProperty("server.dir"), user, regLicFilePath, false, false);

				if(!success){
					throw new RuntimeException("[PC] License not registered properly");
				}
				// Install properties and the license object are refreshed only after validation
				// succeeds.
				InstallTxt.initProps();
				ZROPLicense.invalidate();
			}
			else {
				LOGGER.log(Level.INFO, "[PC] License initialisation skipped, as it already handled by server");
				this.reloadLicense = true;
			}
		}
	}

	public void updateLicenseChange() {
		try {
			// The flag is cleared before invalidating, so this node's own reload, triggered by the
			// new modified time, skips re-validation.
			setReload(false);
			relativeFileList.stream().forEach( (String relativeFile) -> {
				ZAOPDistributedServerUtil.transferToSharedNode(FileSyncInfo.getDefaultFileSyncInfo(relativeFile));
			});
			invalidateLicenseCache();
			ZROPRebrandUtilCache.getInstance().updateRebrandChange();
		}
		catch(Exception ex){
			// Any failure while pushing or invalidating is rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}

	public void pullLicenseFiles() {
		try {
			LOGGER.log(Level.INFO, "[PC] Receiving license files from shared node");
			relativeFileList.forEach(ZAOPDistributedServerUtil::pullFromSharedNode);
		}
		catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}

	public void sleep() {
		try {
			// Waits for twice the configured number of seconds: with the default of 10, that is 10
			// * 2 * 1000 = 20000 ms.
			Thread.sleep((PCUtil.getConfig().getLong("pc.multiapp.max.allowed.system.time.in.seconds", 10L) * 2L) * 1000L);
		}
		catch(Exception ex){
			// A failed sleep, including an interruption, is only logged, and the caller goes on at
			// once.
			LOGGER.log(Level.INFO, "[PC] Exception occurred while sleeping : {0}", new Object[] { ex.getMessage() });
		}
	}

}
