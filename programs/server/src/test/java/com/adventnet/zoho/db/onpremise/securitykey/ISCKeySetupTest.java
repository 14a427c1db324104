package com.adventnet.zoho.db.onpremise.securitykey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ISCKeySetupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File keyFile(String... dirs) throws Exception {
        File file = new File(tmp.newFolder(dirs), "security-privatekey.xml");
        Files.write(file.toPath(), "<security><property name=\"privatekey\" value=\"old\"/></security>".getBytes());
        return file;
    }

    private static String value(File file) throws Exception {
        Matcher m = Pattern.compile("value=\"([^\"]*)\"").matcher(new String(Files.readAllBytes(file.toPath())));
        m.find();
        return m.group(1);
    }

    private File properties() throws Exception {
        File props = new File(tmp.getRoot(), "ColDB/conf/configuration.properties");
        Files.write(props.toPath(), "port=8080\n".getBytes());
        return props;
    }

    /** On a copy of the shipped home. */
    @Test
    public void mainWritesOneKeyPairIntoTheThreeKeyFilesAndColDBProperties() throws Exception {
        for (String dir : new String[] {"conf", "webapps", "ColDB"}) {
            FileUtils.copyDirectory(new File(System.getProperty("server.home"), dir), new File(tmp.getRoot(), dir));
        }
        File web = new File(tmp.getRoot(), "webapps/ROOT/WEB-INF/conf/security-privatekey.xml");
        File conf = new File(tmp.getRoot(), "conf/security-privatekey.xml");
        File coldb = new File(tmp.getRoot(), "ColDB/conf/security-privatekey.xml");
        File props = new File(tmp.getRoot(), "ColDB/conf/configuration.properties");

        ISCKeySetup.main(new String[]{tmp.getRoot().getPath()});

        String privateKey = value(web);
        assertEquals(privateKey, value(conf));
        assertEquals(privateKey, value(coldb));
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey priv = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(HexFormat.of().parseHex(privateKey)));
        String publicKey = Util.readPropertiesFile(props.getPath()).getProperty("internalrequest.publickey");
        RSAPublicKey pub = (RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(HexFormat.of().parseHex(publicKey)));
        assertEquals(2048, pub.getModulus().bitLength());
        assertEquals(priv.getModulus(), pub.getModulus());
    }

    @Test
    public void aMissingKeyFileLeavesThePublicKeyUnset() throws Exception {
        keyFile("webapps", "ROOT", "WEB-INF", "conf");
        keyFile("conf");
        tmp.newFolder("ColDB", "conf");
        File props = properties();

        try {
            ISCKeySetup.main(new String[]{tmp.getRoot().getPath()});
            fail("the missing key file went unnoticed");
        } catch (IllegalStateException expected) {
        }

        assertNull(Util.readPropertiesFile(props.getPath()).getProperty("internalrequest.publickey"));
    }
}
