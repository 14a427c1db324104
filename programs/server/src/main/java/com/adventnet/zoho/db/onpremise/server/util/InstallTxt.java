package com.adventnet.zoho.db.onpremise.server.util;

import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the installer parameters read from conf/install.txt under the server home
 */
public class InstallTxt {

	/**
	 * The properties load once when the class loads, through the static block below.
	 */
	private static final Logger LOGGER = Logger.getLogger(InstallTxt.class.getName());
	private static Properties installTxt = new Properties();
	static {
		initProps();
	}

	public enum Edition {

		personal,
		professional,
		standard,
		enterprise,
	}

	public enum Plan {
		EVALUATION,
		FREE
	}

	/**
	 * Reads install.txt data
	 */
	public static void initProps() {
	String filepath=		AppResources.getProperty("server.home")+File.separator+"conf"+File.separator+"install.txt";
		File f  =  new File(filepath);
	LOGGER.log(Level.INFO,new StringBuilder("finding install.txt in ").append(filepath).toString());
	if(f.exists()) {
		try (FileInputStream in = new FileInputStream(f)) {
			installTxt.load(in);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}else {
		LOGGER.log(Level.WARNING,"install.txt is not available"+f.getAbsolutePath());
	}

	}

	/**
	 * Fetches the property from installtxt
	 * @param key
	 * @return null when the property is absent
	 */
	public static String getProp(String key) {
		// An empty set means the file was missing or empty, or loading failed, so every lookup in
		// that state tries to read the file again.
		if(installTxt.isEmpty()) {
			initProps();
		}
		return installTxt.getProperty(key);
	}

	/**
	 * {@link Edition} of current installation
	 * @return default {@link Edition#personal}
	 */
	public static Edition getEdition() {
		Edition toReturn = Edition.personal;
		try {
			// Constants are lowercase, so the stored value is lowercased first. A missing key
			// gives null and the call throws; the catch below keeps personal.
			toReturn = Edition.valueOf(getProp("product.edition").toLowerCase());
		}catch(Exception e) {
			LOGGER.log(Level.WARNING,"install.txt contains an invalid edition "+getProp("product.edition"));
		}
		
		return toReturn;
	}

	/**
	 * {@link Plan} of current installation
	 * @return default {@link Plan#EVALUATION}
	 */
	public static Plan getPlan() {
		Plan toReturn = Plan.EVALUATION;
		try {
			// There is no case conversion here, so the value must be exactly EVALUATION or FREE. A
			// missing or different value falls back to EVALUATION.
			toReturn = Plan.valueOf(getProp("product.plan"));
		}catch(Exception e) {
			LOGGER.log(Level.WARNING,"install.txt contains an invalid plan "+getProp("product.plan"));
		}
		
		return toReturn;
	}

	/**
	 * Whether this installation is an OEM build (is.op.oem)
	 */
	public static boolean isOpOEM() {
		return Boolean.parseBoolean(getProp("is.op.oem"));
	}

	public static String getOrgName() {
		return getProp("company.name");
	}

	public static String getOrgAdminEmailId() {
		return getProp("user.emailid");
	}

	public static String getOrgAdminPhone() {
		return getProp("user.phoneno");
	}

	public static String getOrgAdminName() {
		return getProp("user.name");
	}

}
