/*
 * Prepares a node for high availability. It checks that primary and standby can be paired,
 * rewrites the Postgres replication credentials, and registers the HA module processor in
 * module-startstop-processors.xml. It also writes ha.conf with peer details and mirror lists, and
 * copies this node's https keystore decryptor into the standby's ColDB server.xml. setupHA calls
 * addHAEntryToModuleXML. doHAFileChanges gathers all four mirror lists, and getMirrorFilelist
 * reads app.properties through getWebappsStaticPath. Every path hangs off SERVER_HOME, which is
 * resolved once when the class loads.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.zoho.db.onpremise.distributedserver.util.PCCommonUtils;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.mickey.ha.filereplication.FileReplicationHandler;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HASetupUtil implements HAConstants {

    /**
     * The SERVER_HOME environment variable wins over the server.home system property. If neither
     * is set, Paths.get on the APPPROPFILEPATH line throws during class initialization.
     */
    private static final String SERVER_HOME = (System.getenv("SERVER_HOME") != null) ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    static final Logger LOGGER = Logger.getLogger(HASetupUtil.class.getName());
    static final String APPPROPFILEPATH = Paths.get(SERVER_HOME, "conf", "app.properties").toAbsolutePath().toString();

    /**
     * Checks run in a fixed order and the first failure decides the result. Build versions must
     * match exactly. For the OS check, both names must start with "linux" ignoring case, or both
     * must start with "Windows" with case kept. For example, "Linux 5.x" with "linux" passes, but
     * "windows 10" with "Windows 10" fails. A null argument throws inside the try and comes back
     * as HA_UNEXPECTED_ERROR, so no checked exception escapes.
     */
    public static int validateHASetup(String primaryOS, String standbyOS, String primaryBuildVersion, String standbyBuildVersion) throws IOException, ClassNotFoundException, SAXException, IllegalAccessException, InstantiationException {
        try {
            if (!primaryBuildVersion.equals(standbyBuildVersion)) {
                return HA_VALIDATION_STATUS.DIFFERENT_BUILD_VERSION.status;
            } else if (!((primaryOS.toLowerCase().startsWith("linux") && standbyOS.toLowerCase().startsWith("linux")) || (primaryOS.startsWith("Windows") && standbyOS.startsWith("Windows")))) {
                return HA_VALIDATION_STATUS.DIFFERENT_OS_VERSION.status;
            } else if (HAHelper.isDataBaseHAEnabled()) {
                return HA_VALIDATION_STATUS.HA_ALREADY_SETUP_IN_PRIMARY.status;
            }
            return HA_VALIDATION_STATUS.STATUS_SUCCESS.status;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[HA] Exception while validating HA Setup EX : ", ex);
            return HA_VALIDATION_STATUS.HA_UNEXPECTED_ERROR.status;
        }
    }

    /**
     * Only the "master" type gets new credentials, with user postgresrepluser and a freshly
     * generated random password. Any other type ends with no repl entries at all. Any failure is
     * logged and rethrown unchecked, and edits made before the failure stay in place.
     */
    public static void setupHA(String serverType) {
        try {
            //Postgres Authentication setup
            Util.findAndReplaceInFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf", ".*repl.username.*", "");
            Util.findAndReplaceInFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf", ".*repl.password.*", "");
            if (serverType.equals("master")) {
                Util.appendLinesToFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf", "repl.username=postgresrepluser");
                Util.appendLinesToFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf", "repl.password=" + PersistenceUtil.generateRandomPassword());
            }
            addHAEntryToModuleXML();
            // The leading newline keeps the setting on its own line even when the file does not
            // end in one.
            Util.appendLinesToFile(PGSQL_EXT_CONF, "\nlisten_addresses = '*'");
            Util.appendLinesToFile(PGSQL_EXT_CONF, "wal_log_hints = on");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[HA] Problem while setting up HA", ex);
            throw new RuntimeException(ex);
        }

    }

    /**
     * Appends a ModuleStartStopProcessor element named HA without checking for an existing one, so
     * two calls leave two entries. removeHAEntryFromModuleXML clears all of them.
     */
    public static void addHAEntryToModuleXML() throws IOException, SAXException, TransformerException, ParserConfigurationException {
        String fileName = SERVER_HOME + File.separator + "conf" + File.separator + "HA" + File.separator + "module-startstop-processors.xml";
        HASetup.LOGGER.log(Level.INFO, "[HA] Adding HA Entry to module-startstop-processors");
        Document doc = SecurityUtil.createDocumentBuilder(true, false, null).parse(fileName);
        Element root = doc.getDocumentElement();
        Element newelement = doc.createElement("ModuleStartStopProcessor");
        newelement.setAttribute("PROCESSOR_NAME", "HA");
        newelement.setAttribute("CLASSNAME", "com.adventnet.zoho.db.onpremise.ha.mickeytemp.OPDatabaseHAImpl");
        root.appendChild(newelement);
        // Serializes the root element back over the same file it was parsed from.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root), new StreamResult(fileName));
    }

    /**
     * Removes every ModuleStartStopProcessor whose PROCESSOR_NAME is exactly "HA".
     * getElementsByTagName searches all descendants, which is why each node is removed from its
     * own parent and not from the root.
     */
    public static void removeHAEntryFromModuleXML() throws IOException, SAXException, TransformerException {
        String fileName = SERVER_HOME + File.separator + "conf" + File.separator + "HA" + File.separator + "module-startstop-processors.xml";
        HASetup.LOGGER.log(Level.INFO, "[HA] Going to remove HA Entry from module-startstop-processors");
        Document doc = SecurityUtil.createDocumentBuilder(true, false, null).parse(fileName);
        Element root = doc.getDocumentElement();
        NodeList nodeList = root.getElementsByTagName("ModuleStartStopProcessor");
        // Walks backwards, as the list is live and shrinks with each removal.
        for (int i = nodeList.getLength() - 1; i >= 0; i--) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                String processorName = element.getAttribute("PROCESSOR_NAME");
                if (processorName.equals("HA")) {
                    HASetup.LOGGER.log(Level.INFO, "[HA] Removing HA Entry from module-startstop-processors");
                    node.getParentNode().removeChild(node);
                }
            }
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(root), new StreamResult(fileName));
    }

    /**
     * The sample file is copied over HA_CONF_PATH first, then the collected properties are stored
     * into it. Properties rejects null values, so any null argument throws NullPointerException
     * after the copy has already happened. serverType is never read.
     */
    public static void doHAFileChanges(String serverType, String machineIP, String machineWindowsShareName, String peerServerIP, String peerServerPort, String peerDatabasePort,
                                       String peerMachineUsername, String peerMachinePassword, String peerProductInstallationDir) throws IOException, ParserConfigurationException, TransformerException, SAXException {
        // Generate ha.conf and store the machine details in it
        Util.copyFile(SERVER_HOME + File.separator + "conf" + File.separator + "ha_sample.conf", HA_CONF_PATH);
        Properties newProps = new Properties();
        newProps.put("ipaddr", machineIP);
        newProps.put("http.poll.connectorport", peerServerPort);
        newProps.put("repl.remoteinstallationDir", peerProductInstallationDir);
        newProps.put("repl.username", peerMachineUsername);
        newProps.put("repl.password", peerMachinePassword);
        // The literal "dummy" password disables credential use, but the password is still stored.
        if (peerMachinePassword.equals("dummy")) {
            newProps.put("repl.usecredentials", "false");
        }
        newProps.put("repl.sharename", machineWindowsShareName);
        newProps.put("peer.ip", peerServerIP);
        newProps.put("peer.db.port", peerDatabasePort);
        newProps.put("repl.filelist", getMirrorFilelist());
        newProps.put("repl.mirrorlist", getMirrorFolderList());
        newProps.put("repl.mirror.excludefile", getMirrorExcludeFileList());
        newProps.put("repl.mirror.excludedir", getMirrorExcludeFolderList());
        OPHAUtil.storePropertiesInFile(newProps, new File(HA_CONF_PATH));

    }

    /**
     * Returns comma-separated "index:relative folder" pairs, 14 entries numbered 1 to 14 in order.
     */
    public static String getMirrorFolderList() {
        return new StringBuilder()
                .append("1:conf,")
                .append("2:snapshots,")
                .append("3:importeddata,")
                .append("4:lib,")
                .append("5:addOnDownloads,")
                .append("6:shared,")
                .append("7:fixes,")
                .append("8:localdfsnonimgfiles,")
                .append("9:brand,")
                .append("10:ColDB/conf/PC,")
                .append("11:ColDB/bin,")
                .append("12:rocksdb/data,")
                .append("13:ColDB/rocksdb/data,")
                .append("14:webapps/ROOT/v3_zr/themes/common/images")
                .toString();
    }

    public static String getMirrorExcludeFolderList() {
        return "1:ha";
    }

    /**
     * Groups are separated by ";" and each starts with its own "index:" prefix, here groups 1 and
     * 10.
     */
    public static String getMirrorExcludeFileList() {
        return "1:app.properties,pdffontstyles.properties,Unpack_err.txt,install.js,webclient.conf,server.xml,Accounts/data/oauth/oauth.xml,port.properties,ha.conf,database_params.conf,updateProperties.txt,PC/GRPC/grpc_config.json;10:GRPC/grpc_config.json";
    }


    /**
     * Returns comma-separated relative file paths built with the platform separator. With
     * use.compression=true and static.js.version=v1, the logo entry becomes
     * webapps/ROOT/v1/themes/common/images/prodlogo.png. With an empty static path, that segment
     * becomes two adjacent separators.
     */
    public static String getMirrorFilelist() {
        StringBuffer sb = new StringBuffer();
        String separator = File.separator;
        String staticPath = getWebappsStaticPath();
        sb
                .append("masterIV")
                .append(",").append("masterKey")
                .append(",").append("ColDB").append(separator).append("masterIV")
                .append(",").append("ColDB").append(separator).append("masterKey")
                .append(",").append("ColDB").append(separator).append("conf").append(separator).append("coldb.properties")
                .append(",").append("webapps").append(separator).append("ROOT").append(separator).append(staticPath).append(separator).append("themes").append(separator).append("common").append(separator).append("images").append(separator).append("prodlogo.png")
                .append(",").append("webapps").append(separator).append("ROOT").append(separator).append("serverimages").append(separator).append("poweredbylogoforOP.gif")
                .append(",").append("webapps").append(separator).append("ROOT").append(separator).append(staticPath).append(separator).append("themes").append(separator).append("common").append(separator).append("images").append(separator).append("Rebrandzdblogo.png")
                .append(",").append("webapps").append(separator).append("iam").append(separator).append("images").append(separator).append("zlogo.png");

        // Path.toString also uses the platform separator, matching the entries built by hand
        // above.
        sb.append(",").append(Paths.get("webapps", "ROOT", "favicon.ico"));
        sb.append(",").append(Paths.get("webapps", "iam", "v2", "components", "images", "zoho.png"));
        return sb.toString();
    }

    private static String getWebappsStaticPath() {
        // app.properties is read again on every call, so edits to it are picked up without a
        // restart.
        Properties appProps = Util.readPropertiesFile(APPPROPFILEPATH);

        // The version segment is used only when use.compression parses as true, ignoring case. A
        // missing version yields an empty segment.
        return (Boolean.parseBoolean(appProps.getProperty("use.compression", "false"))) ? appProps.getProperty("static.js.version", "") : "";

    }

    /**
     * Runs only when database HA is enabled. It backs up the local ColDB server.xml, then pulls
     * the standby's copy over the local file. It takes the https protocol value from the backup,
     * writes it into the pulled file, and pushes that file back to the standby. The finally block
     * then restores the local file, so only the standby's copy changes. Exceptions from these
     * steps are logged and swallowed; only a failure in the restore itself can escape.
     */
    public static void updateServerKeyStoreInStandbyServer() throws Exception {
        File haFilePath = Paths.get(SERVER_HOME, "conf", "ha.conf").toFile();
        File colDBServerXMLFile = Paths.get(SERVER_HOME, "ColDB", "conf", "server.xml").toFile();
        File colDBServerXMLBackupFile = Paths.get(SERVER_HOME, "ColDB", "conf", "server_backup.xml").toFile();
        boolean backupCreated = false;
        try {
            if (HAHelper.isDataBaseHAEnabled()) {
                LOGGER.log(Level.INFO, "[HA] Going to update keystore decryptor class in standby server");
                LOGGER.log(Level.INFO, "[HA] Backing up ColDB Server XML");
                // The backup must exist before the pull, because after the pull it is the only
                // copy of this node's own https setting.
                Util.copyFile(colDBServerXMLFile.getAbsolutePath(), colDBServerXMLBackupFile.getAbsolutePath());
                backupCreated = true;
                LOGGER.log(Level.INFO, "[HA] Pulling coldb server XML from standby server");
                Properties haProps = Util.readPropertiesFile(haFilePath.getAbsolutePath());
                HAConfig haConfig = new HAConfig();
                haConfig.initialize(haProps);
                // The replication handler class is named in ha.conf and loaded by reflection.
                FileReplicationHandler replHandler = (FileReplicationHandler) Class.forName(haConfig.ReplicationHandler()).newInstance();
                List<String> files = new ArrayList<>();
                files.add("ColDB" + File.separator + "conf" + File.separator + "server.xml");
                replHandler.replicateFiles(haConfig, files, null);
                LOGGER.log(Level.INFO, "[HA] Going to update key store decryptor class");
                // The value is read from the backup because the live file now holds the standby's
                // contents.
                String keyStoreDecryptorClass = PCCommonUtils.getPropertyFromServerXMLFile("protocol", "https", colDBServerXMLBackupFile.getAbsolutePath());
                OPHAUtil.updatePropertyInServerXML("protocol", keyStoreDecryptorClass, "https", colDBServerXMLFile.getAbsolutePath());
                LOGGER.log(Level.INFO, "[HA] Pushing new server xml to standby server");
                HAUtil.pushFile(haConfig, Paths.get("ColDB" + File.separator + "conf" + File.separator + "server.xml").toString(), haProps);
                LOGGER.log(Level.INFO, "[HA] Decryptor class updated");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[HA] Problem while updating standby server keystore decryptor ", ex);
        }finally {
            // This runs whether or not HA is enabled or the steps above succeeded. It restores
            // only a server_backup.xml made by this call, and removes it once restored.
            LOGGER.log(Level.INFO, "[HA] Restoring ColDB server.xml from backup.");
            if (backupCreated && colDBServerXMLBackupFile.exists()){
                Util.copyFile(colDBServerXMLBackupFile.getAbsolutePath(), colDBServerXMLFile.getAbsolutePath());
                colDBServerXMLBackupFile.delete();
            }
        }
    }

}
