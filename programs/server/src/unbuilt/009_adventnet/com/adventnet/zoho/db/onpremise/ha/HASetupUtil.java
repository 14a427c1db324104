/*
 * Prepares nodes for PostgreSQL-based HA. validateHASetup checks that primary and standby are
 * compatible. setupHA rewrites the replication credentials and PostgreSQL settings and registers
 * the HA processor in module-startstop-processors.xml, which removeHAEntryFromModuleXML undoes.
 * doHAFileChanges builds ha.conf from ha_sample.conf with peer details and mirror lists, and on
 * the master grants the peer host access. updateServerKeyStoreInStandbyServer pulls the standby's
 * ColDB server.xml, copies this node's https property into it, pushes it back and then restores
 * the local file.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.iam.security.SecurityUtil;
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
import javax.xml.transform.Transformer;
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
    private static final String SERVER_HOME = (System.getenv("SERVER_HOME") != null) ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    static final Logger LOGGER = Logger.getLogger(HASetupUtil.class.getName());

    /**
     * Path of app.properties, read by getWebappsStaticPath to find the static resource version.
     */
    static final String APPPROPFILEPATH = Paths.get(SERVER_HOME, "conf", "app.properties").toAbsolutePath().toString();

    /**
     * Checks run in order and the first failure is returned. Example: "Linux" with "linux-x86"
     * passes, "Windows 10" with "Windows Server" passes, and "Linux" with "Windows" gives
     * DIFFERENT_OS_VERSION. Linux is matched ignoring case but Windows is matched
     * case-sensitively. Any exception, such as a null argument, yields HA_UNEXPECTED_ERROR.
     */
    public static int validateHASetup(String primaryOS, String standbyOS, String primaryBuildVersion, String standbyBuildVersion) throws IOException,ClassNotFoundException, SAXException, IllegalAccessException, InstantiationException {
        try {
            if (!(primaryBuildVersion.equals(standbyBuildVersion))) {
                return HA_VALIDATION_STATUS.DIFFERENT_BUILD_VERSION.status;
            }
            if ((!(primaryOS.toLowerCase().startsWith("linux") && standbyOS.toLowerCase().startsWith("linux"))) && !(primaryOS.startsWith("Windows") && standbyOS.startsWith("Windows"))) {
                return HA_VALIDATION_STATUS.DIFFERENT_OS_VERSION.status;
            }
            if(HAHelper.isDataBaseHAEnabled()) {
                return HA_VALIDATION_STATUS.HA_ALREADY_SETUP_IN_PRIMARY.status;
            }
            return HA_VALIDATION_STATUS.STATUS_SUCCESS.status;
        }catch (Exception ex){
            LOGGER.log(Level.INFO, "[HA] Exception while validating HA Setup EX : ", ex);
            return HA_VALIDATION_STATUS.HA_UNEXPECTED_ERROR.status;
        }
    }

    public static void setupHA() throws IOException,ParserConfigurationException, TransformerException, SAXException{
        // Existing repl.username and repl.password lines are blanked before the new pair is
        // appended, so repeated runs leave only one pair in effect.
        Util.findAndReplaceInFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf",".*repl.username.*","");
        Util.findAndReplaceInFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf",".*repl.password.*","");

        Util.appendLinesToFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf","repl.username=postgresrepluser");
        Util.appendLinesToFile(SERVER_HOME + File.separator + "conf" + File.separator + "database_params.conf","repl.password=postgres");
        // addHAEntryToModuleXML appends without checking for an existing entry, so each call adds
        // another HA element.
        addHAEntryToModuleXML();
        // The leading newline keeps the setting on its own line even if the file lacks a trailing
        // newline.
        Util.appendLinesToFile(PGSQL_EXT_CONF,"\nlisten_addresses = '*'");
        Util.appendLinesToFile(PGSQL_EXT_CONF,"wal_log_hints = on");
    }

    public static void addHAEntryToModuleXML() throws IOException, SAXException, TransformerException, ParserConfigurationException {
        String fileName = SERVER_HOME + File.separator + "conf" + File.separator + "HA" + File.separator + "module-startstop-processors.xml";
        HASetup.LOGGER.log(Level.INFO,"[HA] Adding HA Entry to module-startstop-processors");
        Document doc = SecurityUtil.createDocumentBuilder(true, false, null).parse(fileName);
        Element root = doc.getDocumentElement();
        Element newelement = doc.createElement("ModuleStartStopProcessor");
        newelement.setAttribute("PROCESSOR_NAME", "HA");
        newelement.setAttribute("CLASSNAME", "com.adventnet.zoho.db.onpremise.ha.mickeytemp.OPDatabaseHAImpl");
        root.appendChild(newelement);


        // The modified tree is written back over the same file it was parsed from.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        StreamResult result = new StreamResult(fileName);
        DOMSource source = new DOMSource(root);
        transformer.transform(source, result);
    }

    public static void removeHAEntryFromModuleXML() throws IOException, SAXException, TransformerException{
        String fileName = SERVER_HOME+File.separator+"conf"+File.separator+"HA"+File.separator+"module-startstop-processors.xml";
        HASetup.LOGGER.log(Level.INFO,"[HA] Going to remove HA Entry from module-startstop-processors");
        Document doc=SecurityUtil.createDocumentBuilder(true,false,null).parse(fileName);
        Element root=doc.getDocumentElement();
        // getElementsByTagName matches elements at any depth, which is why removal goes through
        // each node's own parent rather than root.
        NodeList nodeList = root.getElementsByTagName("ModuleStartStopProcessor");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                String processorName = element.getAttribute("PROCESSOR_NAME");
                if (processorName.equals("HA")) {
                    HASetup.LOGGER.log(Level.INFO,"[HA] Removing HA Entry from module-startstop-processors");
                    node.getParentNode().removeChild(node);
                    // the node list is live, so the next entry has moved to this index
                    i--;
                }
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        StreamResult result = new StreamResult(fileName);
        DOMSource source = new DOMSource(root);
        transformer.transform(source, result);
    }

    public static void doHAFileChanges(String serverType,String machineIP,String machineWindowsShareName,String peerServerIP,String peerServerPort,String peerDatabasePort,String peerMachineUsername,String peerMachinePassword,String peerProductInstallationDir) throws IOException,ParserConfigurationException, TransformerException, SAXException{
        // The sample is copied first so the properties below are stored into a fresh ha.conf.
        Util.copyFile(SERVER_HOME + File.separator + "conf" + File.separator + "ha_sample.conf",HA_CONF_PATH);
        Properties newProps = new Properties();
        newProps.put("ipaddr", machineIP);
        newProps.put("http.poll.connectorport", peerServerPort);
        newProps.put("repl.remoteinstallationDir", peerProductInstallationDir);
        newProps.put("repl.username", peerMachineUsername);
        newProps.put("repl.password", peerMachinePassword);
        // The literal password "dummy" marks a peer that is accessed without credentials, so
        // repl.usecredentials is set to false.
        if(peerMachinePassword.equals("dummy")){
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

        // Only the master opens access: one entry for all databases and users, and one for
        // replication, both limited to the peer's single /32 address with md5.
        if (serverType.equals("master")) {
            PostgresConfUtil.grantAccessForHost(peerServerIP + "/32", "all", "all", "md5", "host",false);
            PostgresConfUtil.grantAccessForHost(peerServerIP + "/32", "replication", "all", "md5", "host", true);
        }
    }


    public static String getMirrorFolderList() {
        // Entries are index:path pairs separated by commas.
        return "1:conf,2:snapshots,3:importeddata,4:lib,5:addOnDownloads,6:shared,7:fixes,8:localdfsnonimgfiles,9:brand,10:ColDB/conf/PC,11:ColDB/bin,12:rocksdb/data,13:ColDB/rocksdb/data,14:webapps/ROOT/v3_zr/themes/common/images";
    }

    public static String getMirrorExcludeFolderList() {
        return "1:ha";
    }

    public static String getMirrorExcludeFileList() {
        // Groups are separated by semicolons and keyed by index; keys 1 and 10 are the indices
        // that getMirrorFolderList gives to conf and ColDB/conf/PC.
        return "1:app.properties,pdffontstyles.properties,Unpack_err.txt,install.js,webclient.conf,server.xml,Accounts/data/oauth/oauth.xml,port.properties,ha.conf,database_params.conf,updateProperties.txt,PC/GRPC/grpc_config.json;10:GRPC/grpc_config.json";
    }

    /**
     * Builds a comma-separated list of individual files, with paths relative to the install and
     * joined by the platform separator. The themes images path includes the static version segment
     * from getWebappsStaticPath.
     */
    public static String getMirrorFilelist() {
        StringBuffer sb = new StringBuffer();
        String separator = File.separator;
        String staticPath = getWebappsStaticPath();
        sb.append("masterIV").append(",").append("masterKey").append(",");
        sb.append("ColDB").append(separator).append("masterIV").append(",");
        sb.append("ColDB").append(separator).append("masterKey").append(",");
        sb.append("ColDB").append(separator).append("conf").append(separator).append("coldb.properties").append(",");
        sb.append("webapps").append(separator).append("ROOT").append(separator).append(staticPath).append(separator).append("themes").append(separator).append("common").append(separator).append("images").append(separator).append("prodlogo.png").append(",");
        sb.append("webapps").append(separator).append("ROOT").append(separator).append("serverimages").append(separator).append("poweredbylogoforOP.gif").append(",");
        sb.append("webapps").append(separator).append("ROOT").append(separator).append(staticPath).append(separator).append("themes").append(separator).append("common").append(separator).append("images").append(separator).append("Rebrandzdblogo.png").append(",");
        sb.append("webapps").append(separator).append("iam").append(separator).append("images").append(separator).append("zlogo.png");
        sb.append(",").append(Paths.get("webapps", "ROOT", "favicon.ico"));
        sb.append(",").append(Paths.get("webapps", "iam", "v2", "components", "images", "zoho.png"));
        return sb.toString();
    }

    private static String getWebappsStaticPath() {
        Properties appProps = Util.readPropertiesFile(APPPROPFILEPATH);
        // Returns static.js.version only when use.compression is true; otherwise it returns an
        // empty segment.
        return Boolean.parseBoolean(appProps.getProperty("use.compression", "false")) ? appProps.getProperty("static.js.version", "") : "";
    }

    public static void updateServerKeyStoreInStandbyServer() throws Exception{
        File haFilePath = Paths.get(SERVER_HOME, "conf", "ha.conf").toFile();
        File colDBServerXMLFile = Paths.get(SERVER_HOME, "ColDB", "conf", "server.xml").toFile();
        File colDBServerXMLBackupFile = Paths.get(SERVER_HOME, "ColDB", "conf", "server_backup.xml").toFile();
        try{
            // Does nothing unless database HA is enabled; in that case no backup is made and the
            // restore below finds nothing to copy.
            if(HAHelper.isDataBaseHAEnabled()){
                LOGGER.log(Level.INFO, "[HA] Going to update keystore decryptor class in standby server");
                LOGGER.log(Level.INFO, "[HA] Backing up ColDB Server XML");
                // The backup keeps this node's own server.xml, because the pull below overwrites
                // the local file with the standby's copy.
                Util.copyFile(colDBServerXMLFile.getAbsolutePath(),colDBServerXMLBackupFile.getAbsolutePath());
                LOGGER.log(Level.INFO, "[HA] Pulling coldb server XML from standby server");
                Properties haProps = Util.readPropertiesFile(haFilePath.getAbsolutePath());
                HAConfig haConfig = new HAConfig();
                haConfig.initialize(haProps);
                FileReplicationHandler replHandler = (FileReplicationHandler) Class.forName(haConfig.ReplicationHandler()).newInstance();
                List<String> files = new ArrayList<>();
                files.add("ColDB" + File.separator + "conf" + File.separator + "server.xml");
                replHandler.replicateFiles(haConfig, files, null);
                LOGGER.log(Level.INFO, "[HA] Going to update key store decryptor class");
                // Reads the https connector property from this node's original file (the backup)
                // and writes it into the standby's copy before that copy is pushed back.
                String keyStoreDecryptorClass = PCCommonUtils.getPropertyFromServerXMLFile("protocol","https",colDBServerXMLBackupFile.getAbsolutePath());
                OPHAUtil.updatePropertyInServerXML("protocol",keyStoreDecryptorClass,"https",colDBServerXMLFile.getAbsolutePath());
                LOGGER.log(Level.INFO, "[HA] Pushing new server xml to standby server");
                HAUtil.pushFile(haConfig, Paths.get("ColDB" + File.separator + "conf" + File.separator + "server.xml").toString() ,haProps);
                LOGGER.log(Level.INFO, "[HA] Decryptor class updated");
            }
        }catch (Exception ex) {
            LOGGER.log(Level.INFO, "[HA] Problem while updating standby server keystore decryptor ", ex);
        }finally {
            // The restore runs whenever a backup file exists, and the backup is removed after it
            // is restored, so no later run finds a stale one.
            LOGGER.log(Level.INFO, "[HA] Restoring ColDB server.xml from backup.");
            if(colDBServerXMLBackupFile.exists()){
                Util.copyFile(colDBServerXMLBackupFile.getAbsolutePath(),colDBServerXMLFile.getAbsolutePath());
                colDBServerXMLBackupFile.delete();
            }
        }
    }
}
