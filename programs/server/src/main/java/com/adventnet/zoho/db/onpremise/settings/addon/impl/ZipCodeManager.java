/*
 * Installs zip-code data by copying ZIPCODE_SRC over ZIPCODE_DEST, then deleting the source. Any
 * failure is logged and returns false, so the base install() leaves the add-on flags unchanged.
 */
package com.adventnet.zoho.db.onpremise.settings.addon.impl;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class ZipCodeManager extends AbstractAddOnManager {

	private static final Logger LOGGER = Logger.getLogger(ZipCodeManager.class.getName());

	@Override
	public Boolean installAddOn() throws IOException {

		try {
			FileUtils.copyFile(new File(ZIPCODE_SRC), new File(ZIPCODE_DEST));
			FileUtils.forceDelete(new File(ZIPCODE_SRC));
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "unable to copy zipcode {0}", e.getCause());
			return false;
		}

	}

	@Override
	public String getKey() {
		return "zipcode";
	}

}
