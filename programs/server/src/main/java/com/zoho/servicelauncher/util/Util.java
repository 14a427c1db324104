package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * File helpers of the installation tools: properties files (whole, one key, with rollback),
 * XML settings files, YAML configuration, text replacement by line, copies and deletes, the
 * server.xml ports and the database port.
 */
public class Util {

    private static final String SERVER_HOME = System.getProperty("server.home", System.getProperty("user.dir") + File.separator + "..");

    public static Properties readPropertiesFile(String fileName) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props;
    }

    /** Writes the properties into the file, added to what it holds when append is set, else in place of it. */
    public static void writeIntoPropertyFile(String fileName, Properties props, boolean append) {
        Properties toWrite = new Properties();
        if (append && new File(fileName).exists()) {
            toWrite.putAll(readPropertiesFile(fileName));
        }
        toWrite.putAll(props);
        try (OutputStream out = Files.newOutputStream(Paths.get(fileName))) {
            toWrite.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets one key in a properties file, keeping its other lines and comments; the key is added when missing. */
    public static void updateKeyValuePair(String fileName, String key, String value) throws IOException {
        Path path = Paths.get(fileName);
        List<String> lines = Files.exists(path) ? new ArrayList<>(Files.readAllLines(path, StandardCharsets.ISO_8859_1)) : new ArrayList<>();
        Pattern keyLine = Pattern.compile("^\\s*" + Pattern.quote(key) + "\\s*[=:].*$");
        String newLine = key + "=" + value.replace("\\", "\\\\");
        boolean found = false;
        for (int i = 0; i < lines.size(); i++) {
            if (keyLine.matcher(lines.get(i)).matches()) {
                lines.set(i, newLine);
                found = true;
            }
        }
        if (!found) {
            lines.add(newLine);
        }
        Files.write(path, lines, StandardCharsets.ISO_8859_1);
    }

    /** As updateKeyValuePair; the file is put back as it was when the update fails. */
    public static void updateKeyValuePairWithRollback(Path file, String key, String value) throws IOException {
        withRollback(file, () -> updateKeyValuePair(file.toString(), key, value));
    }

    /** Sets each of the properties in the file, all or none. */
    public static void updatePropsWithRollback(Path file, Properties props) throws IOException {
        withRollback(file, () -> {
            for (String key : props.stringPropertyNames()) {
                updateKeyValuePair(file.toString(), key, props.getProperty(key));
            }
        });
    }

    private interface FileUpdate {
        void run() throws IOException;
    }

    private static void withRollback(Path file, FileUpdate update) throws IOException {
        byte[] original = Files.exists(file) ? Files.readAllBytes(file) : null;
        try {
            update.run();
        } catch (IOException | RuntimeException e) {
            if (original != null) {
                Files.write(file, original);
            } else {
                Files.deleteIfExists(file);
            }
            throw e;
        }
    }

    /** Replaces each match of the pattern within each line of the file. */
    public static void findAndReplaceInFile(String fileName, String regex, String replacement) {
        Path path = Paths.get(fileName);
        Pattern pattern = Pattern.compile(regex);
        try {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8).stream()
                    .map(line -> pattern.matcher(line).replaceAll(replacement))
                    .collect(Collectors.toList());
            Files.write(path, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void copyFile(String source, String destination) throws IOException {
        Path target = Paths.get(destination);
        if (target.toAbsolutePath().getParent() != null) {
            Files.createDirectories(target.toAbsolutePath().getParent());
        }
        Files.copy(Paths.get(source), target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies the folder's contents into the destination folder, replacing files of the same name. */
    public static void copyFolder(String source, String destination) throws IOException {
        Path from = Paths.get(source);
        Path to = Paths.get(destination);
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public static boolean deleteFile(String fileName) throws IOException {
        return Files.deleteIfExists(Paths.get(fileName));
    }

    /** Deletes the folder and all under it; nothing when it does not exist. */
    public static void deleteDir(File dir) throws IOException {
        if (!dir.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets the port of the database URL in conf/database_params.conf. */
    public static void updateDBParams(String dbPort) throws IOException {
        Path params = Paths.get(SERVER_HOME, "conf", "database_params.conf");
        Matcher url = Pattern.compile("^(\\s*url\\s*=\\s*jdbc:\\w+://[^:/]+:)(\\d+)(.*)$").matcher("");
        List<String> lines = Files.readAllLines(params, StandardCharsets.UTF_8).stream()
                .map(line -> url.reset(line).matches() ? url.group(1) + dbPort + url.group(3) : line)
                .collect(Collectors.toList());
        Files.write(params, lines, StandardCharsets.UTF_8);
    }

    /** Sets the ports of server.xml: the HTTPS connector's to httpsPort, the other HTTP connectors' to httpPort, redirecting to httpsPort. */
    public static void updateServerXml(String fileName, String httpsPort, String httpPort) throws Exception {
        Document doc = readXml(fileName);
        NodeList connectors = doc.getElementsByTagName("Connector");
        for (int i = 0; i < connectors.getLength(); i++) {
            Element connector = (Element) connectors.item(i);
            if (connector.getAttribute("protocol").startsWith("AJP")) {
                continue;
            }
            boolean https = "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")) || "https".equalsIgnoreCase(connector.getAttribute("scheme"));
            connector.setAttribute("port", https ? httpsPort : httpPort);
            if (!https && connector.hasAttribute("redirectPort")) {
                connector.setAttribute("redirectPort", httpsPort);
            }
        }
        writeXml(doc, fileName);
    }

    /** Sets valueAttr of each element &lt;tag keyAttr="keyValue"&gt;; such an element is added to the root when there is none. */
    public static void updatePropInXMLFile(String fileName, String tag, String keyAttr, String keyValue, String valueAttr, String value) throws Exception {
        Document doc = readXml(fileName);
        List<Element> matches = elements(doc, tag, keyAttr, keyValue);
        if (matches.isEmpty()) {
            Element element = doc.createElement(tag);
            element.setAttribute(keyAttr, keyValue);
            doc.getDocumentElement().appendChild(element);
            matches.add(element);
        }
        for (Element element : matches) {
            element.setAttribute(valueAttr, value);
        }
        writeXml(doc, fileName);
    }

    /** Adds a child element with the attributes under the first parent element, unless one with the same first attribute is there. */
    public static void addPropInXMLFile(String fileName, String parentTag, String childTag, String[] attributes, String[] values) throws Exception {
        Document doc = readXml(fileName);
        if (!elements(doc, childTag, attributes[0], values[0]).isEmpty()) {
            return;
        }
        Element child = doc.createElement(childTag);
        for (int i = 0; i < attributes.length; i++) {
            child.setAttribute(attributes[i], values[i]);
        }
        parent(doc, parentTag).appendChild(child);
        writeXml(doc, fileName);
    }

    /** Adds a child element under the first parent element, with the map's entries as its attributes. */
    public static void addPropInXMLFile(String fileName, String parentTag, String childTag, Map<String, String> attributes) throws Exception {
        Document doc = readXml(fileName);
        Element child = doc.createElement(childTag);
        attributes.forEach(child::setAttribute);
        parent(doc, parentTag).appendChild(child);
        writeXml(doc, fileName);
    }

    public static void deletePropInXMLFile(String fileName, String tag, String keyAttr, String keyValue) {
        try {
            Document doc = readXml(fileName);
            for (Element element : elements(doc, tag, keyAttr, keyValue)) {
                element.getParentNode().removeChild(element);
            }
            writeXml(doc, fileName);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to update " + fileName, e);
        }
    }

    /** Sets the attributes on every element of the tag. */
    public static void replaceXMLAttributesVal(String fileName, String tag, Map<String, String> attributeValues) throws Exception {
        Document doc = readXml(fileName);
        NodeList nodes = doc.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            attributeValues.forEach(element::setAttribute);
        }
        writeXml(doc, fileName);
    }

    public static Map readConfYamlFile(String fileName) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(fileName), StandardCharsets.UTF_8)) {
            Map map = new Yaml().load(reader);
            return map == null ? new java.util.LinkedHashMap() : map;
        }
    }

    public static void writeIntoConfYamlFile(Map map, String fileName) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(Paths.get(fileName), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(map, writer);
        }
    }

    private static Element parent(Document doc, String parentTag) {
        NodeList parents = doc.getElementsByTagName(parentTag);
        return parents.getLength() > 0 ? (Element) parents.item(0) : doc.getDocumentElement();
    }

    private static List<Element> elements(Document doc, String tag, String keyAttr, String keyValue) {
        List<Element> matches = new ArrayList<>();
        NodeList nodes = doc.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (keyValue.equals(element.getAttribute(keyAttr))) {
                matches.add(element);
            }
        }
        return matches;
    }

    private static Document readXml(String fileName) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        return factory.newDocumentBuilder().parse(new File(fileName));
    }

    private static void writeXml(Document doc, String fileName) throws Exception {
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
    }
}
