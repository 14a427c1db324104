package com.zoho.servicelauncher.util;

import com.zoho.onprem.fw.pc.util.PCUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Generates the key pair of the requests between the server's own services: a new 2048-bit RSA
 * pair whose private key goes into every security-privatekey.xml of {@link #filesToUpdateKey()}
 * and whose public key goes into the bundled controller's configuration.properties. Keys are
 * written as hex text of their encoded bytes.
 */
public class ISCKeyGenerator {

    private static final Logger LOGGER = Logger.getLogger(ISCKeyGenerator.class.getName());

    /** The private key files to update; subclasses add their own to this (mutable) list. */
    protected List<Path> filesToUpdateKey() {
        List<Path> files = new ArrayList<>();
        files.add(PCUtil.getServerHome().resolve("conf").resolve("security-privatekey.xml"));
        Path controllerKey = PCUtil.getServerHome().resolve("ColDB").resolve("conf").resolve("security-privatekey.xml");
        if (Files.exists(controllerKey)) {
            files.add(controllerKey);
        }
        return files;
    }

    protected Path publicKeyFile() {
        return PCUtil.getServerHome().resolve("ColDB").resolve("conf").resolve("configuration.properties");
    }

    public void setKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        String privateKey = HexFormat.of().formatHex(keyPair.getPrivate().getEncoded());
        String publicKey = HexFormat.of().formatHex(keyPair.getPublic().getEncoded());
        for (Path file : filesToUpdateKey()) {
            writePrivateKey(privateKey, file);
        }
        Path propertyFile = publicKeyFile();
        if (Files.exists(propertyFile)) {
            Properties properties = Util.readPropertiesFile(propertyFile.toString());
            properties.setProperty("internalrequest.publickey", publicKey);
            Util.writeIntoPropertyFile(propertyFile.toString(), properties, false);
        }
        LOGGER.log(Level.INFO, "New service key pair written to {0} key files", filesToUpdateKey().size());
    }

    /** Sets the value of the first property element of the key file, as the services read it. */
    private static void writePrivateKey(String key, Path file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(file.toFile());
        Node property = doc.getElementsByTagName("property").item(0);
        if (property == null || property.getAttributes().getNamedItem("value") == null) {
            throw new IllegalStateException("No property with a value in " + file);
        }
        property.getAttributes().getNamedItem("value").setTextContent(key);
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(file.toString())));
    }
}
