/*
 * Changes the Computer Name column of the Computers table to character varying(256) for the listed
 * desktop, patch and mobile device management connectors.
 */
package com.adventnet.zoho.db.onpremise.migration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPMigrationHandler5420 {

    private static final Logger LOGGER = Logger.getLogger(OPMigrationHandler5420.class.getName());
    private static final OPMigrationHandler5420 INSTANCE = new OPMigrationHandler5420();

    public static OPMigrationHandler5420 getInstance() {
        return INSTANCE;
    }

    public void changeEMSColDataType() {
        LOGGER.info("changeEMSColDataType - Migration started");
        try {
            // Failures are only logged here, so a failed type change does not reach the caller.
            OPISUMigrationUtil.changeColDataTypeForConnectors(new String[]{"desktopcentralop", "desktopcentralcloud", "patchmanagerpluscloud", "patchmanagerplusop", "mobiledevicemanagerop", "mobiledevicemanagercloud" , "desktopcentralopmsp", "mobiledevicemanageropmsp"}, "Computers",
                                                        "Computer Name", "character varying(256)", "CHAR", 256L, 1, 0, true);
            LOGGER.info("changeEMSColDataType - Migration completed");
        } catch (Exception e) {
            LOGGER.severe("changeEMSColDataType - Migration failed");
            LOGGER.log(Level.SEVERE, "Trace:", e);
        }
    }
}
