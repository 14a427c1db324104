package com.adventnet.zoho.db.onpremise.server.util;

import java.util.function.Supplier;

/**
 * Supplies the oem state read from install.txt. Default false
 *
 */
public class OEMPropSupplier implements Supplier< Boolean > {

	@Override
	public Boolean get() {
		
		// parseBoolean gives false for a missing key and for any value other than "true" in any
		// case.
		return Boolean.parseBoolean(InstallTxt.getProp("is.op.oem"));
	}
	


}
