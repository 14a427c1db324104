package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.db.onpremise.ha.filemerge.MergeConfigLoader;
import com.adventnet.zoho.db.onpremise.ha.filemerge.MergeDefinition;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * HASetupUtil - Utility for High Availability Setup.
 */
public class HASetupUtil implements HAConstants {
    /**
     * The environment variable wins over the system property, and the value is read once at class
     * load. If both are absent, Paths.get fails on null while building APPPROPFILEPATH, and the
     * class cannot initialize.
     */
    private static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    final static Logger LOGGER = Logger.getLogger(HASetupUtil.class.getName());
    final static String APPPROPFILEPATH = Paths.get(SERVER_HOME, "conf", "app.properties").toAbsolutePath().toString();
    /**
     * The prefix and the comment line are used both to write the block and to find it for removal.
     * Changing either leaves blocks written under the old text in the file.
     */
    private static final String WRAPPER_STOP_EVENT_PREFIX = "wrapper.event.wrapper_stop.command.";
    private static final String WRAPPER_STOP_EVENT_COMMENT = "# HA virtual IP release on abnormal wrapper stop";

    private static final List<String> LICENSE_FILES = List.of(
            "AdventNetLicense.xml",
            "Free.xml",
            "LicenseDetails.dat",
            "Personal.xml",
            "petinfo.dat",
            "product.dat",
            "RegisteredLicense.xml"
    );

    /**
     * Registers the virtual IP release as a wrapper stop hook
     *
     * @param virtualIp the virtual IP to release on abnormal wrapper shutdown
     * @param ifName the network interface on which the virtual IP was added
     * @param netmask the netmask of the network interface
     * @throws HAError if the wrapper configuration cannot be updated
     */
    public static void registerVirtualIpDeleteOnWrapperStop(String virtualIp, String ifName, String netmask) throws HAError {
        // On Windows only the IP is passed to ipdel.exe. Elsewhere ipHandler.sh gets "delete", the
        // IP, the interface and the netmask, in that order.
        List<String> eventLines = OSCheckUtil.isWindows()
                ? List.of(
                WRAPPER_STOP_EVENT_PREFIX + "argv.1=..\\bin\\ipdel.exe",
                WRAPPER_STOP_EVENT_PREFIX + "argv.2=" + virtualIp,
                WRAPPER_STOP_EVENT_PREFIX + "block=TRUE",
                WRAPPER_STOP_EVENT_PREFIX + "on_exit.0=CONTINUE",
                WRAPPER_STOP_EVENT_PREFIX + "on_exit.default=CONTINUE")
                : List.of(
                WRAPPER_STOP_EVENT_PREFIX + "argv.1=../bin/ipHandler.sh",
                WRAPPER_STOP_EVENT_PREFIX + "argv.2=delete",
                WRAPPER_STOP_EVENT_PREFIX + "argv.3=" + virtualIp,
                WRAPPER_STOP_EVENT_PREFIX + "argv.4=" + ifName,
                WRAPPER_STOP_EVENT_PREFIX + "argv.5=" + netmask,
                WRAPPER_STOP_EVENT_PREFIX + "block=TRUE",
                WRAPPER_STOP_EVENT_PREFIX + "on_exit.0=CONTINUE",
                WRAPPER_STOP_EVENT_PREFIX + "on_exit.default=CONTINUE");
        // A missing wrapper conf only logs a warning and returns, so no HAError is raised for it.
        // Read or write failures become VIRTUAL_IP_PROCESSING_FAILED.
        try {
            rewriteWrapperStopEvent(eventLines);
            LOGGER.log(Level.INFO, "[HA] Registered virtual IP delete on wrapper stop");
        } catch (IOException exception) {
            LOGGER.log(Level.SEVERE, "[HA] Failed to register virtual IP delete on wrapper stop", exception);
            throw HAErrorCode.VIRTUAL_IP_PROCESSING_FAILED.asHAError(exception);
        }
    }

    /**
     * Removes the virtual IP release wrapper stop entries 
     */
    public static void removeVirtualIpDeleteOnWrapperStop() {
        // Failures are only logged, so this method never throws an IOException.
        try {
            rewriteWrapperStopEvent(null);
            LOGGER.log(Level.INFO, "[HA] Removed virtual IP delete on wrapper stop");
        } catch (IOException exception) {
            LOGGER.log(Level.WARNING, "[HA] Failed to remove virtual IP delete on wrapper stop :: {0}", exception.getMessage());
        }
    }

    /**
     * Rewrites the wrapper_stop event section of the wrapper configuration
     *
     * @param newEventLines the replacement entries, or null to remove the section
     */
    private static void rewriteWrapperStopEvent(List<String> newEventLines) throws IOException {
        Path wrapperConf = Paths.get(SERVER_HOME, "conf", OSCheckUtil.isWindows() ? "wrapper.conf" : "wrapper_linux.conf");
        if (!Files.exists(wrapperConf)) {
            LOGGER.log(Level.WARNING, "[HA] Wrapper conf not found, skipping wrapper stop event update :: {0}", wrapperConf);
            return;
        }
        // Files.readAllLines and Files.write use UTF-8. A file with bytes that are not valid UTF-8
        // fails with an IOException.
        List<String> lines = new ArrayList<>(Files.readAllLines(wrapperConf));
        // Matching lines are removed wherever they sit in the file, and any new block is appended
        // at the end. Registering twice therefore leaves a single block. A null or empty list only
        // removes.
        lines.removeIf(line ->
                line.trim().startsWith(WRAPPER_STOP_EVENT_PREFIX) || line.trim().equals(WRAPPER_STOP_EVENT_COMMENT));
        if (newEventLines != null && !newEventLines.isEmpty()) {
            lines.add(WRAPPER_STOP_EVENT_COMMENT);
            lines.addAll(newEventLines);
        }
        Files.write(wrapperConf, lines);
    }

    /**
     * <p>
     * Adding HA Handling capabilities to Persistence.
     * </p>
     */
    public static void addHAEntryToModuleXML(String processorClassName) {
        // This appends even when an HA entry already exists, so a second call leaves two entries.
        updateModuleXml(doc -> {
            Element root = doc.getDocumentElement();
            Element newelement = doc.createElement("ModuleStartStopProcessor");
            newelement.setAttribute("PROCESSOR_NAME", "HA");
            newelement.setAttribute("CLASSNAME", processorClassName);
            root.appendChild(newelement);
            return root;
        });
    }

    /**
     * Adds the HA processor entry in <tt>module-startstop-processors.xml</tt>
     * with the default processor class.
     */
    public static void addHAEntryToModuleXML() {
        addHAEntryToModuleXML("com.adventnet.zoho.db.onpremise.ha.mickeytemp.OPDatabaseHAImpl");
    }

    /**
     * The handler edits the parsed document and returns the element to serialize. That element
     * overwrites the same file, so returning a non-root element would write only its subtree.
     */
    public static void updateModuleXml(Function<Document, Element> documentHandler) {
        String fileName = SERVER_HOME + File.separator + "conf" + File.separator + "HA" + File.separator + "module-startstop-processors.xml";
        LOGGER.log(Level.INFO, "Updating Entry in Persistence module-startstop-processors");
        CodeBlockExecutor.runAsUnchecked(() -> {
                    Document doc = SecurityUtil.createDocumentBuilder(true, false, null).parse(fileName);
                    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(documentHandler.apply(doc)), new StreamResult(fileName));
                }
        );
    }

    /**
     * Prepares this server for HA in the given role ("master" or "slave"): the HA processor starts
     * with persistence, and PostgreSQL listens on every address so that the peer can replicate.
     * HASetup's revert undoes both.
     */
    public static void setupHA(String serverType) throws IOException {
        LOGGER.log(Level.INFO, "[HA] Setting up this server as {0}", serverType);
        if (!isHAModuleEntryPresent()) {
            addHAEntryToModuleXML();
        }
        Util.findAndReplaceInFile(PGSQL_EXT_CONF, ".*listen_addresses.*", "");
        Files.write(Paths.get(PGSQL_EXT_CONF), List.of("listen_addresses = '*'"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * Writes this server's HA settings to ha.conf: its own address, and the peer's address, ports,
     * machine account (the password as encrypted) and installation; the share name is the peer's
     * Windows share of that installation.
     */
    public static void doHAFileChanges(String serverType, String ipAddress, String shareName, String peerIP, String peerWebServerPort,
            String peerDBPort, String peerUsername, String peerPassword, String peerInstallDir) throws IOException {
        LOGGER.log(Level.INFO, "[HA] Writing the HA configuration of the {0} server, peer {1}", new Object[] {serverType, peerIP});
        Properties props = new Properties();
        String[][] values = {{"ipaddr", ipAddress}, {"peer.ip", peerIP}, {"http.poll.connectorport", peerWebServerPort}, {"peer.db.port", peerDBPort},
                {"repl.sharename", shareName}, {"repl.username", peerUsername}, {"repl.password", peerPassword}, {"repl.remoteinstallationDir", peerInstallDir}};
        for (String[] value : values) {
            if (value[1] != null) {
                props.setProperty(value[0], value[1]);
            }
        }
        props.setProperty("repl.usecredentials", String.valueOf(peerPassword != null && !peerPassword.isEmpty()));
        HAGeneralUtil.writePropertiesToFile(HA_CONF_PATH, props);
    }

    /** 0 when the standby may be paired with this primary; else the status of the first check that fails. */
    public static int validateHASetup(String primaryOS, String standbyOS, String primaryBuildVersion, String standbyBuildVersion) {
        if (isHAModuleEntryPresent()) {
            return HA_VALIDATION_STATUS.HA_ALREADY_SETUP_IN_PRIMARY.status;
        }
        if (primaryBuildVersion == null || !primaryBuildVersion.equals(standbyBuildVersion)) {
            return HA_VALIDATION_STATUS.DIFFERENT_BUILD_VERSION.status;
        }
        if (primaryOS == null || !primaryOS.equals(standbyOS)) {
            return HA_VALIDATION_STATUS.DIFFERENT_OS_VERSION.status;
        }
        return HA_VALIDATION_STATUS.STATUS_SUCCESS.status;
    }

    /**
     * Checks whether the HA {@code ModuleStartStopProcessor} entry is present
     */
    public static boolean isHAModuleEntryPresent() {
        // A missing or unparsable file yields false rather than an exception.
        String fileName = SERVER_HOME + File.separator + "conf" + File.separator + "HA" + File.separator + "module-startstop-processors.xml";
        try {
            Document doc = SecurityUtil.createDocumentBuilder(true, false, null).parse(fileName);
            return findHAModuleElement(doc.getDocumentElement()) != null;
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, "[HA] Error checking HA module entry in "
                    + "module-startstop-processors.xml", exception);
            return false;
        }
    }

    /**
     * <p>
     * Remove HA Entry From Modules XML
     * </p>
     */
    public static void removeHAEntryFromModuleXML() {
        updateModuleXml(document -> {
            Element root = document.getDocumentElement();
            Element haElement;

            while ((haElement = findHAModuleElement(root)) != null) {
                LOGGER.log(Level.INFO, "[HA] Removing HA Entry from module-startstop-processors");
                // The entry is removed through its own parent, so it goes even when it is nested
                // below the root. Every match is removed, as a repeated setup appends another.
                haElement.getParentNode().removeChild(haElement);
            }
            return root;
        });
    }

    /**
     * @param root the document element to search
     * @return the HA module element or null when not present
     */
    private static Element findHAModuleElement(Element root) {
        // This searches all descendants in document order, and the first element whose
        // PROCESSOR_NAME is "HA" wins.
        NodeList nodeList = root.getElementsByTagName("ModuleStartStopProcessor");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Element.ELEMENT_NODE
                    && "HA".equals(((Element) node).getAttribute("PROCESSOR_NAME"))) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * The format is index:dir with entries separated by commas. Exclude lists refer to these
     * indexes: 1 is conf, so "1:ha" means conf/ha, and 9 is ColDB/conf/PC.
     */
    public static String getMirrorFolderList() {
        return "1:conf,2:snapshots,3:importeddata,4:addOnDownloads,5:shared,6:fixes,7:localdfsnonimgfiles,8:brand,9:ColDB/conf/PC,10:ColDB/bin,11:rocksdb/data,12:ColDB/rocksdb/data,13:webapps/ROOT/v3_zr/themes/common/images";
    }

    public static String getMirrorExcludeFolderList() {
        return "1:ha";
    }

    /**
     * @return the exclude file list for replication, grouped by mirror folder index. The files declared in
     * {@code conf/HA/merge-config.json} are added to the exclude list of the mirror folder that holds them.
     */
    public static String getMirrorExcludeFileList() {
        // Indexes are separated by ";" and files within an index by ",". Paths are relative to the
        // indexed folder, so 9:GRPC/grpc_config.json is ColDB/conf/PC/GRPC/grpc_config.json.
        Map<Integer, LinkedHashSet<String>> excludeMap = parseIndexedFileList("1:app.properties,pdffontstyles.properties,Unpack_err.txt,install.js,webclient.conf,server.xml,Accounts/data/oauth/oauth.xml,port.properties,ha.conf,database_params.conf,updateProperties.txt,PC/GRPC/grpc_config.json;9:GRPC/grpc_config.json");
        addMergeConfigFileExcludes(excludeMap);
        return serializeIndexedFileList(excludeMap);
    }

    /**
     * Adds, for every mirrored directory that holds a merge target, that target's location to the exclude list returned for
     * that directory
     *
     * @param excludeMap the exclude list grouped by mirror folder index
     */
    private static void addMergeConfigFileExcludes(Map<Integer, LinkedHashSet<String>> excludeMap) {
        // Without merge-config.json the map is left unchanged. A load or parse failure is only
        // logged, and excludes added before the failure stay in the map.
        Path mergeConfigPath = Paths.get(SERVER_HOME, "conf/HA/merge-config.json");
        if (!Files.exists(mergeConfigPath)) {
            return;
        }
        Map<String, Integer> dirToIndex = parseIndexedDirList(getMirrorFolderList());
        try {
            for (MergeDefinition definition : MergeConfigLoader.load(mergeConfigPath)) {
                String relativePath = definition.getRelativePath().replace('\\', '/');
                String mirrorDir = null;
                // Match the relative path to the longest mirrored directory that contains it
                for (String dir : dirToIndex.keySet()) {
                    // The "/" check stops "conf" from matching "confx/a". For example,
                    // "ColDB/conf/PC/a.json" maps to index 9 as "a.json".
                    if ((relativePath.equals(dir) || relativePath.startsWith(dir + "/"))
                            && (mirrorDir == null || dir.length() > mirrorDir.length())) {
                        mirrorDir = dir;
                    }
                }
                if (mirrorDir == null) {
                    LOGGER.log(Level.INFO, "[HA] Merge file {0} is not under any mirrored directory, skipping exclude", relativePath);
                    continue;
                }
                String fileWithinDir = relativePath.equals(mirrorDir)
                        ? relativePath
                        : relativePath.substring(mirrorDir.length() + 1);
                // The lookup cannot return null because mirrorDir came from the map's own keys.
                excludeMap.computeIfAbsent(dirToIndex.get(mirrorDir), key -> new LinkedHashSet<>())
                        .add(fileWithinDir);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, "[HA] Could not add merge-config files to the replication exclude list :: {0}",
                    exception.getMessage());
        }
    }

    /**
     * @param indexedList the list on the form {@code 1:fileA,fileB;9:fileC;1:fileD}, where entries sharing an index are joined
     * @return the entries grouped by their integer index with blank file names dropped
     */
    private static Map<Integer, LinkedHashSet<String>> parseIndexedFileList(String indexedList) {
        // Example: "1:a,b;9:c;1:d" gives {1=[a,b,d], 9=[c]}. Index order is first-seen, and
        // duplicate names collapse. An entry without ":" throws StringIndexOutOfBoundsException,
        // and a non-numeric index throws NumberFormatException.
        Map<Integer, LinkedHashSet<String>> map = new LinkedHashMap<>();
        for (String entry : indexedList.split(";")) {
            if (entry.isBlank()) {
                continue;
            }
            int colon = entry.indexOf(':');
            int index = Integer.parseInt(entry.substring(0, colon).trim());
            LinkedHashSet<String> files = map.computeIfAbsent(index, key -> new LinkedHashSet<>());
            for (String file : entry.substring(colon + 1).split(",")) {
                if (!file.isBlank()) {
                    files.add(file.trim());
                }
            }
        }
        return map;
    }

    /**
     * @param indexedList the mirror folder list on the form {@code 1:conf,2:snapshots}
     * @return a map from directory path to its integer index
     */
    private static Map<String, Integer> parseIndexedDirList(String indexedList) {
        // Backslashes become "/" to match the normalized merge paths. A directory listed twice
        // keeps its last index, and names cannot contain commas. The same colon and number rules
        // apply as in parseIndexedFileList.
        Map<String, Integer> dirToIndex = new LinkedHashMap<>();
        for (String entry : indexedList.split(",")) {
            if (entry.isBlank()) {
                continue;
            }
            int colon = entry.indexOf(':');
            int index = Integer.parseInt(entry.substring(0, colon).trim());
            dirToIndex.put(entry.substring(colon + 1).trim().replace('\\', '/'), index);
        }
        return dirToIndex;
    }

    /**
     * @param excludeMap the exclude list grouped by mirror folder index
     * @return the map serialized on the form {@code 1:fileA,fileB;9:fileC}
     */
    private static String serializeIndexedFileList(Map<Integer, LinkedHashSet<String>> excludeMap) {
        // Indexes with no files are omitted. Example: {1=[a,b], 5=[], 9=[c]} gives "1:a,b;9:c",
        // which parseIndexedFileList reads back unchanged.
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Integer, LinkedHashSet<String>> entry : excludeMap.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append(entry.getKey()).append(":").append(String.join(",", entry.getValue()));
        }
        return builder.toString();
    }

    public static String getMirrorFilelist() {
        // These entries use the platform separator, not "/", and carry no index prefix. With
        // compression off staticPath is empty, which yields
        // "webapps/ROOT//themes/common/images/prodlogo.png".
        StringBuffer sb = new StringBuffer();
        String separator = File.separator;
        String staticPath = getWebappsStaticPath();
        sb.append("masterIV").append(",")
                .append("masterKey").append(",")
                .append("ColDB").append(separator).append("masterIV").append(",")
                .append("ColDB").append(separator).append("masterKey").append(",")
                .append("ColDB").append(separator).append("conf").append(separator).append("coldb.properties").append(",")
                .append("webapps").append(separator).append("ROOT").append(separator).append(staticPath).append(separator).append("themes")
                .append(separator).append("common").append(separator).append("images").append(separator).append("prodlogo.png").append(",")
                .append("webapps").append(separator).append("ROOT").append(separator).append("serverimages").append(separator)
                .append("poweredbylogoforOP.gif").append(",")
                .append("webapps").append(separator).append("ROOT").append(separator).append(staticPath).append(separator).append("themes").append(separator)
                .append("common").append(separator).append("images").append(separator).append("Rebrandzdblogo.png").append(",")
                .append("webapps").append(separator).append("iam").append(separator).append("images").append(separator).append("zlogo.png");
        sb.append(",").append(Paths.get("webapps", "ROOT", "favicon.ico"));
        sb.append(",").append(Paths.get("webapps", "iam", "v2", "components", "images", "zoho.png"));
        for (String licenseFile : LICENSE_FILES) {
            sb.append(",").append(Paths.get("lib", licenseFile));
        }

        return sb.toString();
    }

    /**
     * To get Webapps Static Path
     */
    private static String getWebappsStaticPath() {
        // app.properties is read on every call. The version is used only when use.compression
        // parses as true, ignoring case, and a missing version gives "".
        Properties appProps = Util.readPropertiesFile(HASetupUtil.APPPROPFILEPATH);
        return Boolean.parseBoolean(appProps.getProperty("use.compression", "false")) ? appProps.getProperty("static.js.version", "") : "";
    }
}
