package com.adventnet.zoho.db.onpremise.ssl;

import java.io.File;

/**
 * Folders of the SSL certificate import, each ending with the path separator so that file names
 * can be appended. The server home is the server.home property (else the working folder); the
 * keystoreFile of server.xml is relative to it ("conf/…").
 */
public interface ImportSSLConstants {

    String HOME_PATH = System.getProperty("server.home", System.getProperty("user.dir")) + File.separator;

    String CONF_PATH = HOME_PATH + "conf" + File.separator;

    /** server.xml and the keystore in use before the last import, restored when an import fails. */
    String BACKUP_PATH = CONF_PATH + "SSLBackup" + File.separator;

    /** The first self-signed server.xml and keystore, kept once. */
    String SSL_SELFSIGNED_BACKUP = CONF_PATH + "SSLSelfSignedBackup" + File.separator;

    /** Where the uploaded certificate files are kept during an import. */
    String TEMP_FOLDER_PATH = HOME_PATH + "temp" + File.separator + "ImportSSL" + File.separator;

    /** Where the new keystore and the downloaded intermediate certificates are put together. */
    String TEMP_DOWNLOAD_PATH = TEMP_FOLDER_PATH + "download" + File.separator;
}
