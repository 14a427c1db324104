package com.zoho.servicelauncher.util;

import java.io.File;

/**
 * Locations of the installation for the edition and branding tools.
 */
public class EditionHandler {

    /** The installation's home folder, with a trailing separator (server.home; the launcher runs from bin, so ".." without it). */
    public static final String ZDB_HOME = System.getProperty("server.home", "..") + File.separator;
}
