/*
 * Template for the add-on lifecycle. download fetches the package and, on a distributed
 * deployment, pushes the addOnDownloads folder to the shared node. install runs the subclass's
 * installAddOn only when it is needed, then records the add-on as current in the add-on settings.
 * Subclasses supply getKey, which names the package source and prefixes every settings key, and
 * installAddOn; they may also override downloadAddOn.
 */
package com.adventnet.zoho.db.onpremise.settings.addon.impl;

import com.adventnet.zoho.db.onpremise.server.distributedserver.ZAOPDistributedServerUtil;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.onpremise.settings.addon.AddOnFactory;
import com.adventnet.zoho.db.onpremise.settings.addon.enums.KeyAction;
import com.adventnet.zoho.db.onpremise.settings.addon.interfaces.AddOnConstants;
import com.adventnet.zoho.db.onpremise.settings.addon.interfaces.AddonManager;
import com.adventnet.zoho.db.onpremise.settings.addon.util.ZropAddonUtil;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;

import java.io.File;

public abstract class AbstractAddOnManager implements AddonManager, AddOnConstants{
	public final Boolean download() throws Exception {
		if(downloadAddOn()) {
			if(PCAppDistribution.INSTANCE().isDistributed()) {
				ZAOPDistributedServerUtil.transferToSharedNode(FileSyncInfo.getDefaultFileSyncInfo("addOnDownloads"));
			}
			return true;
		}
		return false;
	}
	
	public Boolean downloadAddOn() throws Exception {
		return ZropAddonUtil.downloadAddonPackage(getKey(), AddOnFactory.INSTANCE.getSourcePath(getKey()));
	}
	
	public final Boolean install() throws Exception{
		if(isInstallNeeded()) {
			if(installAddOn()) {
				updateInstalledStatus();
				return true;
			}
			return false;
		}
		// An add-on with nothing to install counts as success, so callers get true both for a
		// fresh install and for an add-on that is already current.
		return true;
	}
	
	public abstract Boolean installAddOn() throws Exception;
	
	public Boolean isInstallNeeded() {
		Boolean isAddOnUpToDate = SettingsManager.getAddOnSettingsManager().isTrue(ZropAddonUtil.getAddonDBEntryKey(getKey(), KeyAction.IS_UPTO_DATE));
		// Install is needed only when the IS_UPTO_DATE flag is not true and the package file
		// exists at the source path, for example downloaded but not yet installed.
		if(!isAddOnUpToDate && new File(AddOnFactory.INSTANCE.getSourcePath(getKey())).exists()) {
			return true;
		}else {
			return false;
		}
	}
	
    protected void updateInstalledStatus(){
    	// After a successful install the add-on is marked up to date, and the downloaded and
    	// update-available flags are cleared. isInstallNeeded then returns false, so the same
    	// package is not installed again.
    	SettingsManager.getAddOnSettingsManager().addSetting(ZropAddonUtil.getAddonDBEntryKey(getKey(), KeyAction.IS_UPTO_DATE), "true");
		SettingsManager.getAddOnSettingsManager().addSetting(ZropAddonUtil.getAddonDBEntryKey(getKey(), KeyAction.IS_DOWNLOADED), "false");
		SettingsManager.getAddOnSettingsManager().addSetting(ZropAddonUtil.getAddonDBEntryKey(getKey(), KeyAction.IS_UPDATE_AVAILABLE), "false");
    }
}
