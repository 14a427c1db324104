/*
 * Adapts a generic resource manager to a string map of settings. The constructor wires an
 * anonymous DefaultResourceManager whose cache hook calls the subclass's getSettingsCache and
 * whose loader hook calls getSettingsLoader, so a subclass supplies only storage and loading.
 * reloadSettings, getSettings and setModifiedTime all delegate to that single manager.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.resource.DefaultResourceManager;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Map;

import javax.annotation.Nonnull;

public abstract class AbstractSettingsManager implements SettingsManager {

	private final DefaultResourceManager<Map<String, String>> resourceManager;
	
	protected AbstractSettingsManager(@Nonnull String settingsName) {
		resourceManager = new DefaultResourceManager<Map<String, String>>(settingsName) {
			@Override
			protected Map<String, String> getCachedResource() {
				return getSettingsCache();
			}
			
			@Nonnull
			protected ThrowableBlockExecutor getResourceLoader() {
				return getSettingsLoader();
			}
		};
	}

	@Override
	public final void reloadSettings() {
		// The reload method reference is run through CodeBlockExecutor.runAsUnchecked because
		// reloadSettings declares no checked exceptions.
		CodeBlockExecutor.runAsUnchecked(resourceManager::reload);
	}


	@Override
	public final @Nonnull Map<String, String> getSettings() {
		return resourceManager.getResource();
	}
	
	
	protected final void setModifiedTime(@Nonnull Long modifiedTime) {
		resourceManager.setModifiedTime(modifiedTime);
	}
	
	protected abstract @Nonnull Map<String, String> getSettingsCache();
	
	protected abstract ThrowableBlockExecutor getSettingsLoader();
}
