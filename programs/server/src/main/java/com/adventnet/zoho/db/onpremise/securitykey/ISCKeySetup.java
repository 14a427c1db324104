/*
 * Generates a fresh 2048-bit RSA key pair and writes it into an installation whose home directory
 * is the first command-line argument. Both keys are encoded as base-16 text with
 * IAMUtil.BASE16_ENCODE. The private key goes into three security-privatekey.xml files: the
 * webapp's, the server conf and the ColDB conf. The public key goes into ColDB's
 * configuration.properties under internalrequest.publickey. main runs the work through
 * CodeBlockExecutor.runAsUnchecked so that checked exceptions from key generation or file handling
 * can leave a lambda that may not declare them.
 */
package com.adventnet.zoho.db.onpremise.securitykey;

import com.adventnet.iam.IAMUtil;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ISCKeySetup{
    public static void main(String[] args){
        // args[0] is required; with no arguments this throws ArrayIndexOutOfBoundsException before
        // any key is made.
        String home = args[0];
        String coldbHome = home + File.separator + "ColDB";
        CodeBlockExecutor.runAsUnchecked((ThrowableBlockExecutor) () -> {
            KeyPair keyPair = generateKey();
            // One pair is generated and that same pair is written to every target, so each
            // private-key file matches the published public key.
            setKeyPair(keyPair, home, coldbHome);
        });
    }
    private static KeyPair generateKey() throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        return keyGen.generateKeyPair();
    }

    /**
     * Parses the existing XML at filePath and sets the value attribute of the first property
     * element to key. The file is then rewritten in place. The file must exist and its first
     * property element must have a value attribute; otherwise item(0) or getNamedItem returns null
     * and the next call throws NullPointerException. Later property elements are left untouched.
     */
    private static void updateSecurityKey(String key, String filePath) throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(filePath);

        Node connectorStr = doc.getElementsByTagName("property").item(0);
        NamedNodeMap attr = connectorStr.getAttributes();
        Node nodeAttr = attr.getNamedItem("value");
        nodeAttr.setTextContent(key);

        // A default transformer serialises the changed DOM back over the same path, replacing the
        // file's previous content.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(new File(filePath));

        transformer.transform(source, result);
    }

    /**
     * The three files are updated one after another, so an exception on the second or third leaves
     * the earlier ones already holding the new key.
     */
    private static void setPrivateKey(String privateKey, String home, String coldbHome) throws Exception {
        updateSecurityKey(privateKey, home + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" +
                File.separator + "conf" + File.separator + "security-privatekey.xml");
        updateSecurityKey(privateKey, home + File.separator + "conf" + File.separator + "security-privatekey.xml");
        updateSecurityKey(privateKey, coldbHome + File.separator + "conf" + File.separator + "security-privatekey.xml");
    }

    /**
     * Loads the whole properties file and changes only the internalrequest.publickey entry before
     * writing the properties back to the same path.
     */
    private static void setPublicKey(String publicKey, String coldbHome){
        String propertyFile = coldbHome+File.separator+"conf"+File.separator+"configuration.properties";
        Properties portProperties = Util.readPropertiesFile(propertyFile);
        portProperties.setProperty("internalrequest.publickey",publicKey);
        Util.writeIntoPropertyFile(propertyFile,portProperties,false);
    }

    private static void setKeyPair(KeyPair keyPair, String home, String coldbHome) throws Exception {
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        // getEncoded gives the standard binary forms (PKCS#8 for the private key, X.509
        // SubjectPublicKeyInfo for the public key); base-16 text lets these bytes sit in an XML
        // attribute and a properties value.
        String encodedPrivateKey = IAMUtil.BASE16_ENCODE(privateKey.getEncoded());
        String encodedPublicKey = IAMUtil.BASE16_ENCODE(publicKey.getEncoded());

        // The private key is written first, so if any private-key write throws, the public key in
        // configuration.properties is left as it was.
        setPrivateKey(encodedPrivateKey,home, coldbHome);
        setPublicKey(encodedPublicKey , coldbHome);
    }
}
