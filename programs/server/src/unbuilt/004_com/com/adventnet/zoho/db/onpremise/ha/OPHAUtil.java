/*
 * Static helpers that set up and maintain high availability between a primary and a standby
 * server. Startup wiring in initializeHAStartup registers the node, enables replication monitoring
 * and subscribes to "HATopic" when HA is on. Standby takeover merges the primary's app.properties,
 * reinitializes the license and updates property files. Other helpers pull the primary's keystore
 * into the local server.xml, push license files, and edit ha.conf, module-startstop-processors.xml
 * and server.xml in place. Shared state is the cached ha.conf Properties, the cached HAConfig and
 * the takeover flag.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.fileshare.OPNetworkSyncInfo;
import com.adventnet.zoho.db.onpremise.fileshare.SyncType;
import com.adventnet.zoho.db.onpremise.ha.action.manager.HAManager;
import com.adventnet.zoho.db.onpremise.ha.fileshare.HAFileTransfer;
import com.adventnet.zoho.db.onpremise.ha.mergeutil.ConfigHandlerFactory;
import com.adventnet.zoho.db.onpremise.ha.mergeutil.FileType;
import com.adventnet.zoho.db.onpremise.ha.notifier.HANotifier;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.google.gson.JsonObject;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.task.MonitorReplication;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.servicelauncher.util.ChangeHostPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OPHAUtil implements HAConstants{
	static final Logger LOGGER = Logger.getLogger(OPHAUtil.class.getName());
	
	public static String separator = File.separator;
	/**
	 * Resolved once at class load from the "server.dir" property; getHAConfig builds its own path
	 * from AppResources.SERVER_HOME instead.
	 */
	private static final String HA_CONF_PATH = System.getProperty("server.dir")+separator+"conf"+separator+"ha.conf";
	/**
	 * The SERVER_HOME environment variable wins over the "server.home" system property when both
	 * are set.
	 */
	public static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
	public static final String PG_HBA_CONF=SERVER_HOME+separator+"pgsql"+separator+"data"+separator+"pg_hba.conf";
	/**
	 * Lazily filled by getHAProperties and reloaded from disk by saveStandbyServerDetails after it
	 * writes ha.conf.
	 */
	private static Properties haProperties = new Properties();
	/**
	 * Built on first use by getHAConfig and rebuilt when it is called with reloadConfig true.
	 */
	private static HAConfig config = null;
	/**
	 * Set only by performSlaveTakeOverTask and never cleared here.
	 */
	private static Boolean isTakeover = false;
	
	/**
	 * The notifier task and deleted-node cleanup run whether or not HA is enabled. Registration
	 * happens before replication monitoring and the topic subscription. Any exception is logged
	 * and rethrown to the caller.
	 */
	public static void initializeHAStartup() throws Exception {
		try {
			OPHANotifierTask.getInstance().scheduleTask();
			OPHAResourceCleanupUtil.removeDeletedNodesFromDB();
			if (HAManager.getInstance().isHAEnabled()) {
				LOGGER.log(Level.INFO, "[HA] Initializing HA Startup");
				HADistUtil.registerHA(OPHAUtil.getHAConfig());
				// This asks HATakeOverHandler, not the local isTakeover flag, whether this start
				// is a standby takeover.
				if (HATakeOverHandler.isStandbyTakeover()) {
					LOGGER.log(Level.INFO, "[HA] Initiating standby takeover notifiers");
					OPHANotifierTask.getInstance().getNotifiers().forEach(HANotifier::standbyTakeover);
				}
				MonitorReplication.enableTask();
				LOGGER.log(Level.INFO, "[HA] Monitor Replication task enabled");
				Messenger.subscribe("HATopic",new OPHATopicListener(),true,null);
			}
			else {
				LOGGER.log(Level.INFO, "[HA] HA not enabled. Skipping the initialization");
			}
		}
		catch(Exception ex) {
			LOGGER.log(Level.INFO, "[PC] Problem while initializing HA", ex);
			throw ex;
		}
	}
	
	/**
	 * The file is read only while the cache is empty. If the read fails or ha.conf has no entries,
	 * the empty map is returned and the next call tries again.
	 */
	public static Properties getHAProperties() {
		try {
			if(haProperties.isEmpty()) {
		        haProperties = FileUtils.readPropertyFile(new File(HA_CONF_PATH));
			}
		}
		catch(IOException ex) {
			LOGGER.log(Level.INFO, "[HA] IOException while fetching HA Configuration {0}", new Object[] {ex.getMessage()});
		}
		return haProperties;
	}

	public static boolean isHAEnabled() {
		return HAManager.getInstance().isHAEnabled();
	}
	
	/**
	 * Reports the flag set by performSlaveTakeOverTask, which is separate from
	 * HATakeOverHandler.isStandbyTakeover used at startup.
	 */
	public static boolean isStandbyTakeover() { 
		return isTakeover;
	}
	
	/**
	 * The flag is set first, so it stays true even if a later step throws. app.properties is
	 * merged before the license is reinitialized and the reports and IAM properties are updated.
	 */
	public static void performSlaveTakeOverTask() throws Exception {
		isTakeover = true;
		LOGGER.log(Level.INFO, "[HA] Merging app properties from parent");
		mergeAppPropertiesFromPrimary();
		LOGGER.log(Level.INFO, "[HA] Takeover Handling,ReInitialize License");
		ZROPLicenseUtil.initializeLicenseDuringStartUp();
		LOGGER.log(Level.INFO, "[HA] Updating properties files");
		ChangeHostPort.updateReportsAppProperties();
		ChangeHostPort.updateIAMProperties();
		LOGGER.log(Level.INFO, "[HA] ----SUCCESS----");
	}
	
	/**
	 * Handles the main server.xml and the ColDB one. The ColDB keystore path read from its
	 * server.xml is resolved under the "ColDB" prefix.
	 */
	public static void pullSSLCertificatesFromPrimaryServer() throws Exception {
		String serverXMLPath = SERVER_HOME + File.separator + "conf" + File.separator + "server.xml";
		String serverXMLBackupPath = SERVER_HOME + File.separator + "conf" + File.separator + "server_habackup.xml";
		String colDBServerXMLPath = SERVER_HOME + File.separator + "ColDB" + File.separator + "conf"+ File.separator + "server.xml";
		String colDBServerXMLBackupPath = SERVER_HOME + File.separator + "ColDB" + File.separator + "conf"+ File.separator + "server_habackup.xml";
		pullSSLCertificatesFromPrimaryServer("conf" + File.separator + "server.xml", serverXMLPath, serverXMLBackupPath,"");
		pullSSLCertificatesFromPrimaryServer("ColDB" + File.separator + "conf" + File.separator + "server.xml", colDBServerXMLPath, colDBServerXMLBackupPath, "ColDB" + File.separator);
	}
	
	/**
	 * Steps: back up the local server.xml and pull the primary's copy over it. Read the https
	 * Connector's keystoreFile and keystorePass from it and pull that keystore file. Then put the
	 * local backup back and write only those two values into it. The net result is the local file
	 * with the primary's keystore settings.
	 */
	public static void pullSSLCertificatesFromPrimaryServer(String relativeFilePath, String serverXMLPath, String serverXMLBackupPath, String keyStorePathPrefix) throws Exception {
		File serverXMLFile = new File(serverXMLPath);
		File serverXMLBackupFile = new File(serverXMLBackupPath);
		try {
			restoreAndBackupServerXML(serverXMLPath,serverXMLBackupPath);
			HAFileTransfer fileTransfer = HAFileTransfer.createDefaultInstance();
			fileTransfer.transfer(OPNetworkSyncInfo.ofFile(Paths.get( relativeFilePath)), SyncType.PULL);
			// Both values are read from the pulled primary file, before the local copy is
			// restored.
			String parentKeyStoreFile = getPropertyFromServerXMLFile("keystoreFile","https",serverXMLPath);
			String keyPass = getPropertyFromServerXMLFile("keystorePass","https",serverXMLPath);
			// Turns forward slashes into backslashes so the pulled keystore path works on Windows.
			if(SystemUtils.IS_OS_WINDOWS){
				parentKeyStoreFile = handleFileSeperator(parentKeyStoreFile, true);
			}
			fileTransfer.transfer(OPNetworkSyncInfo.ofFile(Paths.get(keyStorePathPrefix + parentKeyStoreFile)), SyncType.PULL);

			// Removes the primary's server.xml so the local backup can take its place.
			org.apache.commons.io.FileUtils.forceDelete(serverXMLFile);
			Files.move(serverXMLBackupFile.toPath(), serverXMLFile.toPath(),StandardCopyOption.REPLACE_EXISTING);
			
			updatePropertyInServerXML("keystoreFile",parentKeyStoreFile,"https",serverXMLPath);
			updatePropertyInServerXML("keystorePass",keyPass,"https",serverXMLPath);
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "[HA] Problem while pulling ssl certificates ", ex);
			LOGGER.log(Level.INFO, "[HA] Problem while pulling ssl certificates. file : {0}", new Object[] { serverXMLPath });
			throw ex;
		} finally {
			// The backup still exists only if a step before the move above failed. In that case
			// the local server.xml is put back here.
			LOGGER.log(Level.INFO,"[HA] Going to restore server xml from backup if not already done");
			if (serverXMLBackupFile.exists()) {
				Files.move(serverXMLBackupFile.toPath(), serverXMLFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
	
	/**
	 * A leftover backup means an earlier run stopped midway, so it is treated as the true local
	 * file and restored first. A fresh copy of the local file is then taken, so the backup always
	 * matches the local original.
	 */
	public static void restoreAndBackupServerXML(String serverXMLAbsolutePath, String serverXMLBackupPath) throws IOException {
		File serverXml = new File(serverXMLAbsolutePath);
		File serverXmlBackup = new File(serverXMLBackupPath);
		if(serverXmlBackup.exists()) {
			org.apache.commons.io.FileUtils.forceDelete(serverXml);
			org.apache.commons.io.FileUtils.moveFile(serverXmlBackup, serverXml);
		}
		org.apache.commons.io.FileUtils.copyFile(serverXml, serverXmlBackup);
	}
	
	/**
	 * The five license files are sent as one PUSH transfer with paths relative to the server home,
	 * only when HA is enabled. Failures are logged and rethrown.
	 */
	public static void pushLicenseFilesToStandby(){
		try {
			if(isHAEnabled()) {
				List<OPNetworkSyncInfo> licenseFiles = List.of(OPNetworkSyncInfo.ofFile(Paths.get("conf", "install.txt")),
						OPNetworkSyncInfo.ofFile(Paths.get("lib", "AdventNetLicense.xml")),
						OPNetworkSyncInfo.ofFile(Paths.get("lib", "RegisteredLicense.xml")),
						OPNetworkSyncInfo.ofFile(Paths.get("lib", "product.dat")),
						OPNetworkSyncInfo.ofFile(Paths.get("lib", "petinfo.dat")));
				HAFileTransfer.createDefaultInstance().transfer(licenseFiles,SyncType.PUSH);
				LOGGER.log(Level.INFO, "[HA] License Files pushed to standby");
			}
		}catch(Exception ex){
			LOGGER.log(Level.INFO, "[HA] Problem while Pushing License Files to standby :: {0}", ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * No check is made for an existing HA entry, so each call appends another
	 * ModuleStartStopProcessor element.
	 */
	public static void addHAEntryToModuleXML() {
		 updateModuleXml(doc -> {
	            Element root = doc.getDocumentElement();
	            Element newelement  = doc.createElement("ModuleStartStopProcessor");
	            newelement.setAttribute("PROCESSOR_NAME","HA");
	            newelement.setAttribute("CLASSNAME","com.adventnet.zoho.db.onpremise.ha.mickeytemp.OPDatabaseHAImpl");
	            root.appendChild(newelement);
	            return root;
	        });
	}

	/**
	 * Parses the file, lets the handler change the document, and writes the element the handler
	 * returns back over the same file. Handlers must therefore return the root element, or the
	 * file would shrink to that subtree.
	 */
	public static void updateModuleXml(Function<Document, Element> documentHandler) {
		String fileName = SERVER_HOME + File.separator + "conf" + File.separator + "HA" + File.separator + "module-startstop-processors.xml";
		LOGGER.log(Level.INFO, "Updating Entry in Persistence module-startstop-processors");
		CodeBlockExecutor.runAsUnchecked(() -> {
			Document doc = SecurityUtil.createDocumentBuilder(true, false, null).parse(fileName);
			TransformerFactory.newInstance().newTransformer().
					transform(new DOMSource(documentHandler.apply(doc)),new StreamResult(fileName));

		});
	}

	public static void removeHAEntryFromModuleXML(){
		updateModuleXml(document -> {
			Element root = document.getDocumentElement();
			NodeList nodeList = root.getElementsByTagName("ModuleStartStopProcessor");
			// getElementsByTagName returns a live list that shrinks as nodes are removed. Walking
			// from the end keeps the remaining indexes valid.
			for(int i = nodeList.getLength() - 1;i >= 0;i--){
				Node node = nodeList.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE){
					Element element = (Element) node;
					String processorName = element.getAttribute("PROCESSOR_NAME");
					if(processorName.equals("HA")){
						LOGGER.log(Level.INFO, "[HA] Removing HA Entry from module-startstop-processors");
						node.getParentNode().removeChild(node);
					}
				}
			}
			return root;
		});
	}
	
	public static HAConfig getHAConfig() throws Exception {
		return getHAConfig(false);
	}
	
	/**
	 * The "ha.conf.file" setting, when present, is a path relative to AppResources.SERVER_HOME;
	 * otherwise conf/ha.conf is used. The new HAConfig replaces the cached one for all later
	 * callers.
	 */
	public static HAConfig getHAConfig(boolean reloadConfig) throws Exception {
		if(config == null || reloadConfig) {
			String confFilePath = PersistenceInitializer.getConfigurationValue("ha.conf.file") != null ? AppResources.SERVER_HOME + File.separator + PersistenceInitializer.getConfigurationValue("ha.conf.file") : AppResources.SERVER_HOME + File.separator + "conf" + File.separator + "ha.conf";
			Properties props = FileUtils.readPropertyFile(new File(confFilePath));
			config = new HAConfig();
			config.initialize(props);
		}
		return config;
	}
	
	/**
	 * The port is always stored. On Windows the replication username is also stored, and the
	 * password only when it is non-empty, so a blank field keeps the stored password. The values
	 * are merged into ha.conf, then both caches are reloaded. The JSON reply is the same on every
	 * successful call.
	 */
	public static JsonObject saveStandbyServerDetails(ZDBRequest request) throws Exception {
		JsonObject json = new JsonObject();
		Properties newProp = new Properties();
		newProp.put("http.poll.connectorport",request.getParameter("port"));
		if(SystemUtils.IS_OS_WINDOWS) {
			newProp.put("repl.username",request.getParameter("username"));
			String password = request.getParameter("password");
			if(!(password.equals(""))) {
				newProp.put("repl.password",CryptoUtil.encrypt(request.getParameter("password"), 2));
			}
		}
		storePropertiesInFile(newProp, new File(HA_CONF_PATH));
		haProperties = FileUtils.readPropertyFile(new File(HA_CONF_PATH));
		getHAConfig(true);
		json.addProperty("status","success");
		json.addProperty("message","noactionstandby");
		return json;
	}
	
	/**
	 * A backup left by a failed earlier merge is restored first. Otherwise Files.copy below would
	 * fail because the backup already exists.
	 */
	public static void mergeAppPropertiesFromPrimary() throws Exception{
		Path appPropPath = Paths.get(SERVER_HOME, "conf","app.properties");
		Path appPropFilePath = appPropPath;
		Path appPropBackupFilePath = Paths.get(SERVER_HOME, "conf", "ha","app_backup.properties");

		if(appPropBackupFilePath.toFile().exists()){ //backup properties file will be existing when exception occurs during merge
			Files.move(appPropBackupFilePath, appPropFilePath, StandardCopyOption.REPLACE_EXISTING);
		}
		try{
			Files.copy(appPropFilePath, appPropBackupFilePath);
			// Pulls the primary's app.properties over the local one; the local values survive only
			// in the backup.
			HAFileTransfer.createDefaultInstance().transfer(OPNetworkSyncInfo.ofFile(appPropPath),SyncType.PULL);
			Set<String> excludeKeys = new HashSet<>();
			excludeKeys.add("root.webinf.path");
			excludeKeys.add("app.contextPath");
			// The finally block moves the backup over app.properties, so the file in use afterward
			// is the backup as left by this merge. The pulled file is discarded. root.webinf.path
			// and app.contextPath are passed as keys to exclude.
			ConfigHandlerFactory.getMergeHandler(FileType.PROPERTIES).merge(appPropFilePath.toAbsolutePath().toString(), appPropBackupFilePath.toAbsolutePath().toString(), excludeKeys);
			LOGGER.log(Level.INFO,"Successfully merged app.properties from primary");
		}catch(Exception ex){
			LOGGER.log(Level.INFO, "[HA] Problem while merging app properties", ex);
			throw ex;
		}
		finally{
			Files.move(appPropBackupFilePath,appPropFilePath,StandardCopyOption.REPLACE_EXISTING); //from backup to actual
		}
		// Reached only when the merge succeeded; on failure the local original is restored and the
		// exception propagates without a reload.
		com.zoho.sas.container.AppResources.load(appPropFilePath.toString());
		LOGGER.log(Level.INFO,"[HA] Reloaded the app.properties after merging the app.properties from primary server");
	}
	
	/**
	 * Merges a "home" key holding the canonical server.home path into the given file. Any
	 * exception is logged and not thrown.
	 */
	public static void updateServerPathInUpdatePropertiesFile(String filePath) throws IOException {
		try {
			Properties newProp=new Properties();
			String path = new File(System.getProperty("server.home")).getCanonicalPath();
			newProp.put("home",path);
			storePropertiesInFile(newProp, new File(filePath));
		}catch (Exception exception) {
			LOGGER.log(Level.INFO,"Exception occurred :: ",exception);	
		}
	}

	/**
	 * Existing keys are kept and the new ones overwrite matches; the whole file is then rewritten.
	 * Properties.store drops earlier comments and writes a date line.
	 */
	public static void storePropertiesInFile(Properties props, File file) throws IOException {
		Properties properties=FileUtils.readPropertyFile(file);
		properties.putAll(props);
		FileOutputStream fout = null;
		fout = new FileOutputStream(file);
		try {
			properties.store(fout, null);
		} catch(IOException e) {
			fout.close();
			fout = new FileOutputStream(file);
			properties.store(fout, null);
		} finally {
			if(fout!=null) {
				fout.close();
			}
		}
	}
	
	/**
	 * Example: on Windows "conf/keystore.jks" becomes "conf\keystore.jks". A null or empty input
	 * returns "".
	 */
	public static String handleFileSeperator(String file, boolean isWindows) {
		if(file!=null && !file.isEmpty()) {
			if(isWindows) {
				file = file.replace("/", File.separator) ;
			}
			else {
				file = file.replace("\\", File.separator) ;
			}
			return file;
		}
		return "";
	}
	
	/**
	 * Returns the attribute from the first Connector whose scheme matches. It returns "" when the
	 * attribute is absent or no Connector matches.
	 */
	public static String getPropertyFromServerXMLFile( String key, String scheme, String fileName ) throws IOException, SAXException {
		File file = new File(fileName);
		DocumentBuilder documentBuilder = SecurityUtil.getDocumentBuilder();
		Document document = documentBuilder.parse(file);
		Element root = document.getDocumentElement();
		NodeList connectorList = root.getElementsByTagName("Connector");
		for(int i = 0 ; i < connectorList.getLength() ; i++)
		{
			Element connectorEl = (Element)connectorList.item(i);
			if(connectorEl.getAttribute("scheme").equals(scheme))
			{
				return connectorEl.getAttribute(key);
			}
		}
		return "";
	}
	
	/**
	 * Unlike the getter, this sets the attribute on every matching Connector. The file is parsed
	 * before the FileWriter truncates it.
	 */
	public static void updatePropertyInServerXML( String key, String value, String scheme, String fileName ) throws TransformerException, IOException, SAXException {
		File file = new File(fileName);
		DocumentBuilder documentBuilder = SecurityUtil.getDocumentBuilder();
		Document document = documentBuilder.parse(file);
		Element root = document.getDocumentElement();
		NodeList connectorList = root.getElementsByTagName("Connector");
		for(int i = 0 ; i < connectorList.getLength() ; i++) {
			Element connectorEl = (Element)connectorList.item(i);
			if(connectorEl.getAttribute("scheme").equals(scheme)) {
				connectorEl.setAttribute(key,value);
			}
		}
		try (FileWriter writer = new FileWriter(file)) {
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT,"yes");
			DOMSource domSource = new DOMSource(root);
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
		}
	}
	
	public static boolean isStandbyRunning() {
		return OPHAContext.getContext().isPeerNodeRunning();
	}
}
