/*
 * Reads build_info.properties and install.txt from the server's conf directory once, when the
 * class is first loaded, and answers BuildInfo queries from those two parsed configs.
 */
package com.adventnet.zoho.db.onpremise.server.util;

import com.zoho.framework.utils.FileUtils;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;

import java.nio.file.Paths;
import java.util.function.Function;

class BuildInfoImpl implements BuildInfo {

	private final Config buildInfoProps;
	private final Config installTxtProps;

	/**
	 * Eager singleton, so both files are parsed during class initialization; a missing file fails
	 * then.
	 */
	private static final BuildInfo INSTANCE = new BuildInfoImpl();

	private BuildInfoImpl() {
		final Function<String, Config> loadProps = fileName -> ConfigFactory
				.parseFile(Paths.get(FileUtils.SERVER_HOME, "conf", fileName), ConfigFormat.PROPERTIES);
		buildInfoProps = loadProps.apply("build_info.properties");
		installTxtProps = loadProps.apply("install.txt");
	}

	static BuildInfo getInstance() {
		return INSTANCE;
	}

	@Override
	public int getBuildNumber() {
		return buildInfoProps.getInt("BUILDNUMBER");
	}

	@Override
	public BuildInfo.Product getProductName() {
		// The OEM flag is checked first, so an OEM install reports OEM whatever its product name
		// says.
		if (installTxtProps.getBoolean("is.op.oem")) {
			return BuildInfo.Product.OEM;
		}
		final String productName = installTxtProps.getString("product.name");
		// "ManageEngine" is tested before "Zoho", so a name holding both maps to
		// ME_ANALYTICS_PLUS; a name holding neither throws.
		if (productName.contains("ManageEngine")) {
			return BuildInfo.Product.ME_ANALYTICS_PLUS;
		} else if (productName.contains("Zoho")) {
			return BuildInfo.Product.ZOHO_ANALYTICS;
		} else {
			throw new IllegalStateException("Unknow product name found");
		}
	}

}
