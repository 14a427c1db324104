/*
 * Declares access to a string map of settings, plus typed getters built on it. Each default getter
 * looks the key up in getSettings(), passes the value through NullSafeExecutor.tryGet with a
 * parser, and falls back to a default. The get* variants delegate to their opt* counterparts with
 * false or null as the default. Static accessors return the add-on and advanced singleton
 * managers.
 */
package com.adventnet.zoho.db.onpremise.settings;

import com.adventnet.zoho.db.onpremise.settings.addon.AddOnSettingsManager;
import com.adventnet.zoho.db.onpremise.settings.advsettings.AdvSettingsManager;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface SettingsManager {
	
	public void reloadSettings();
	/**
	 * Method that returns the map of settings
	 */
	public @Nonnull Map<String, String> getSettings();
	
	public abstract boolean addSetting(@Nonnull String name, @Nonnull String value);
	
	/**
	 * Gives the same result as getBooleanValue. Boolean.parseBoolean accepts only "true" in any
	 * case, so values such as "yes" or "1" read as false.
	 */
	default boolean isTrue(@Nonnull String key) {
		return NullSafeExecutor.tryGet(getSettings().get(key), Boolean::parseBoolean).orElse(false);
	}

	default boolean getBooleanValue(@Nonnull String key) {
		return optBooleanValue(key, false);
	}

	default boolean optBooleanValue(@Nonnull String key, boolean defaultVal) {
		return NullSafeExecutor.tryGet(getSettings().get(key), Boolean::parseBoolean).orElse(defaultVal);
	}

	/**
	 * The fallback here is null, not 0, so a caller that unboxes the result directly fails when
	 * the key is absent. The same holds for getIntValue and getStringValue.
	 */
	default Long getLongValue(@Nonnull String key) {
		return optLongValue(key, null);
	}

	default Long optLongValue(@Nonnull String key, @Nullable Long defaultVal) {
		return NullSafeExecutor.tryGet(getSettings().get(key), Long::parseLong).orElse(defaultVal);
	}

	default Integer getIntValue(@Nonnull String key) {
		return optIntValue(key, null);
	}

	default Integer optIntValue(@Nonnull String key, @Nullable Integer defaultVal) {
		return NullSafeExecutor.tryGet(getSettings().get(key), Integer::parseInt).orElse(defaultVal);
	}

	default String getStringValue(@Nonnull String key) {
		return optStringValue(key, null);
	}

	default String optStringValue(@Nonnull String key, @Nullable String defaultVal) {
		return NullSafeExecutor.tryGet(getSettings().get(key), Function.identity()).orElse(defaultVal);
	}
	
	static AddOnSettingsManager getAddOnSettingsManager() {
		return AddOnSettingsManager.getInstance();
	}
	
	static AdvSettingsManager getAdvSettingsManager() {
		return AdvSettingsManager.getInstance();
	}
}
