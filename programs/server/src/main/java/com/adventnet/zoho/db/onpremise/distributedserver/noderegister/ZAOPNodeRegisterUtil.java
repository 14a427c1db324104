/*
 * Records the local HTTPS keystore as an SSL entity and reads keystore bytes. addAppNodeSSLDetails
 * takes the keystoreFile attribute from conf/server.xml, resolves it under the server home and
 * encrypts the keystore password from the platform config. It then stores the entity through
 * PCSslAPI and deletes the plain password property from pc_global.properties.
 * getSSLKeyStoreContent loads a keystore file with a password and serializes it again to bytes.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.noderegister;

import com.adventnet.zoho.db.onpremise.distributedserver.util.PCCommonUtils;
import com.zoho.onprem.fw.pc.common.ear.PCEnDecryptUtil;
import com.zoho.onprem.fw.pc.core.components.ssl.PCSslAPI;
import com.zoho.onprem.fw.pc.core.components.ssl.SSLEntity;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.ConfFileUpdater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

public class ZAOPNodeRegisterUtil {

    /**
     * Ends with the file separator. Paths.get still joins it correctly with the later parts.
     */
    private static final String SERVER_HOME = (System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME")
            : System.getProperty("server.home")) + File.separator;

    private static final Logger LOGGER = Logger.getLogger(ZAOPNodeRegisterUtil.class.getName());

    /**
     * The steps run in order: add the entity, then delete the property. If the add throws, the
     * property deletion does not run, and the password stays in the file.
     */
    public static Long addAppNodeSSLDetails(final String sslName) throws Exception {
        final String keyStoreFile = PCCommonUtils.getPropertyFromServerXMLFile("keystoreFile", "https", Paths.get(SERVER_HOME, "conf", "server.xml").toString());
        // The keystoreFile value from server.xml is resolved against the server home.
        final Path keyStoreFilePath = Paths.get(SERVER_HOME, keyStoreFile);
        // Only the keystore path is recorded. The content field is not filled from the file here.
        final SSLEntity sslEntity = SSLEntity.builder()
                .keystoreContent("")
                .name(sslName)
                .keystorePath(keyStoreFilePath.normalize().toAbsolutePath().toString())
                .keystorePass(PCEnDecryptUtil.getDefaultInstance().encrypt(PCUtil.getConfig().getString("ssl.keystore.password")))
                .modifiedTime(System.currentTimeMillis()).build();
        // The cast assumes the entity manager returns the generated ID as a Long.
        final Long sslId = (Long) PCSslAPI.INSTANCE().getNonCacheableEntityManager().add(sslEntity);
        // The plain keystore password is dropped from the global properties once stored encrypted
        ConfFileUpdater.builder()
                .filePath(Paths.get(SERVER_HOME, "conf", "PC", "pc_global.properties").toString())
                .propertiesToDelete(Arrays.asList("ssl.keystore.password"))
                .build().doUpdate();
        return sslId;
    }

    /**
     * Loads the file with the platform default keystore type, so a file in another format fails to
     * load. The same password both opens the file and protects the returned bytes, so the output
     * can be loaded again with that password.
     */
    public static byte[] getSSLKeyStoreContent(final Path keyStoreFilePath, final String keyStorePass) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, SAXException {
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (final FileInputStream iStream = new FileInputStream(keyStoreFilePath.toString())) {
            keyStore.load(iStream, keyStorePass.toCharArray());
        }
        try (final ByteArrayOutputStream oStream = new ByteArrayOutputStream()) {
            keyStore.store(oStream, keyStorePass.toCharArray());
            return oStream.toByteArray();
        }
    }
}
