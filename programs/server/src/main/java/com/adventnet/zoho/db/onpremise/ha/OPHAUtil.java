/*
 * Coordinates high availability between a primary and a standby server. It reads the local ha.conf
 * and a peer copy, builds a cached HAConfig, and copies configuration, license, keystore and
 * update-info files between the peers through OPHASyncUtil. All methods share the static
 * properties, config and flags. The static block sets the HA-enabled and first-startup flags once
 * at class load, and initializeHAStartup must load properties before anything reads config.
 * Several methods overwrite a local file with a peer's copy and restore it from a backup in a
 * finally block. Admin requests that change peer connection details and edits to server.xml
 * Connector attributes also pass through here.
 */
package com.adventnet.zoho.db.onpremise.ha;

import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.ha.mergeutil.ConfigHandlerFactory;
import com.adventnet.zoho.db.onpremise.ha.mergeutil.FileType;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.tools.DBQuery.PostGresDB;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.google.gson.JsonObject;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.ha.HAConfig;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.ha.HAUtil;
import com.zoho.mickey.ha.filereplication.FileReplicationHandler;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.servicelauncher.util.ChangeHostPort;
import com.zoho.servicelauncher.util.Util;
import com.zoho.toolkit.filesync.configurations.SyncOperation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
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
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OPHAUtil implements HAConstants {

    static final Logger LOGGER = Logger.getLogger(OPHAUtil.class.getName()); 

    public static String separator = File.separator;

    /**
     * Built from the server.dir system property, while getHAConfig resolves its file from
     * AppResources.SERVER_HOME and an optional ha.conf.file setting, so the two paths are computed
     * independently.
     */
    private static final String HA_CONF_PATH = System.getProperty("server.dir") + separator + "conf" + separator + "ha.conf";

    /**
     * The SERVER_HOME environment variable takes precedence over the server.home system property.
     */
    public static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    public static final String HA_DIR_PATH = SERVER_HOME + separator +"conf" + separator + "ha";

    private static final String APPPROPFILEPATH = SERVER_HOME + separator + "conf" + separator + "app.properties";

    public static final String PGSQL_EXT_CONF = SERVER_HOME + separator + "pgsql" + separator + "ext_conf" + separator + "00framework_ext.conf";

    public static final String PG_HBA_CONF = SERVER_HOME + separator + "pgsql" + separator + "data" + separator + "pg_hba.conf";

    /**
     * Cached local ha.conf; an empty instance is treated as not yet loaded by getHAProperties.
     */
    private static Properties haProperties = new Properties();
    /**
     * Peer's ha.conf as read after replication, or on a primary first startup, a few keys copied
     * from the primary info file by loadHAProps.
     */
    private static Properties peerHAProperties = new Properties();
    private static Boolean isHAEnabled = false;
    /**
     * True only when the primary startup lock file existed at class load; it is not updated when
     * pushFilesToStandby deletes that file later in the same run.
     */
    private static Boolean isPrimaryFirstStartup = false;
    /**
     * Null until getHAConfig or loadHAProps runs; reloadPeerProps and getHAConfigJSON read it
     * directly and need it set first.
     */
    private static HAConfig config = null;
    private static Boolean isTakeover = false;  // This variable is set as true during Standby Takeover

    static {
    	// If the HA check throws, isHAEnabled stays false, so initializeHAStartup and syncFiles
    	// skip all HA work.
    	try {
    		isHAEnabled = HAHelper.isDataBaseHAEnabled();
    		File haLockFile = new File(HA_PRIMARY_STARTUP_LOCKFILE);
    		if (haLockFile.exists()) {
    			isPrimaryFirstStartup = true;
    		}
    	} catch(Exception ex) {
    		LOGGER.log(Level.INFO,"[HA] Error while fetching HA Status {0}",ex.getMessage());
    	}
    }

    /**
     * The deleted-node cleanup runs whether or not HA is enabled. The HA steps then load
     * properties before registerHA, because getHAConfig otherwise rebuilds config from disk.
     * Subscription to the topic comes before the file push. Any failure is logged and rethrown to
     * the caller.
     */
    public static void initializeHAStartup() throws Exception {
    	try {
            OPHAResourceCleanupUtil.removeDeletedNodesFromDB();
    		if (isHAEnabled()) {
    			LOGGER.log(Level.INFO,"[HA] Initializing HA Startup");
        		loadHAProps();
        		HADistUtil.registerHA(getHAConfig());
                if (HATakeOverHandler.isStandbyTakeover()) {
                    sendEmailNotification("standbyTakeOver");
                }
                Messenger.subscribe("HATopic", new OPHATopicListener(), true, null);
                pushFilesToStandby();
                if (isPrimaryFirstStartup) {
                    // This relative path resolves against the process working directory, not
                    // SERVER_HOME.
                    Paths.get("primary_info.txt").toFile().delete();
                }
    		} else {
    			LOGGER.log(Level.INFO,"[HA] HA not enabled. Skipping the initialization");
    		}
    	} catch (Exception ex) {
    		LOGGER.log(Level.INFO,"[PC] Problem while initializing HA", ex);
    		throw ex;
    	}
    }
    
    /**
     * A failed read leaves the properties empty, so the next call retries. A file with no entries
     * is re-read on every call.
     */
    public static Properties getHAProperties() {
        try {
            if (haProperties.isEmpty()) {
                haProperties = FileUtils.readPropertyFile(new File(HA_CONF_PATH));
            }
        } catch(IOException ex) {
            LOGGER.log(Level.INFO,"[HA] IOException while fetching HA Configuration {0}",new Object[]{ex.getMessage()});
        }
        return haProperties;
    }

    /**
     * With reload false, the cached peer properties are returned unless none have been loaded yet.
     */
    public static Properties getPeerHAProperties(boolean reload) {
        if(reload || peerHAProperties.isEmpty()) {
            reloadPeerProps();
        }
        return peerHAProperties;
    }

    /**
     * The local ha.conf is backed up to ha_backup.conf, and the replication handler class named in
     * config is loaded by reflection. After conf/ha.conf is replicated, the peer values are read
     * from the local ha.conf path. A null config or any replication error is logged and leaves
     * peerHAProperties as it was.
     */
    private static void reloadPeerProps() {
        try {
            Util.copyFile(HA_CONF_PATH, HA_DIR_PATH+separator+"ha_backup.conf");
            FileReplicationHandler replHandler = (FileReplicationHandler) Class.forName(config.ReplicationHandler()).newInstance();
            List<String> files = new ArrayList<>();
            files.add("conf"+File.separator+"ha.conf");
            replHandler.replicateFiles(config, files, null);
            peerHAProperties = FileUtils.readPropertyFile(new File(HA_CONF_PATH));
        } catch(Exception ex) {
            LOGGER.log(Level.INFO,"[HA] IOException while fetching Peer HA Configuration, ERR :: ",ex);
        } finally {
            // Runs on success and failure alike, putting the local ha.conf back from the backup
            // and deleting the backup so the peer copy never stays in place.
            final Path haBackupFilePath = Paths.get(HA_DIR_PATH, "ha_backup.conf");
            if (haBackupFilePath.toFile().exists()) {
                CodeBlockExecutor.runAsUnchecked(() -> {
                        Util.copyFile(haBackupFilePath.toString(), HA_CONF_PATH);
                        Files.deleteIfExists(haBackupFilePath);
                });
            }
        }
    } 
    
    public static boolean isHAEnabled() {
    	return isHAEnabled;
    }

    public static boolean isStandbyTakeover() {
    	return isTakeover;
    }
    
    public static void performSlaveTakeOverTask() throws Exception {
        // Set before the remaining steps, so it reads true even if a later step throws.
        isTakeover = true;
    	LOGGER.log(Level.INFO,"[HA] Merging app properties from parent");
    	// The merge comes first so that license initialization and the property updates that
    	// follow work with the merged app.properties.
    	mergeAppPropertiesFromPrimary();
        LOGGER.log(Level.INFO,"[HA] Takeover Handling,ReInitialize License");
        ZROPLicenseUtil.initializeLicenseDuringStartUp();
    	LOGGER.log(Level.INFO,"[HA] Updating properties files" );
    	ChangeHostPort.updateReportsAppProperties();
    	ChangeHostPort.updateIAMProperties();
    	LOGGER.log(Level.INFO,"[HA] ----SUCCESS----");
    }

	/**
	 * Repeats the pull for the main server and for the ColDB server; the last argument prefixes
	 * the keystore path so the ColDB keystore is looked up under the ColDB directory.
	 */
	public static void pullSSLCertificatesFromPrimaryServer() throws Exception {
		String serverXMLPath = SERVER_HOME + File.separator + "conf" + File.separator  + "server.xml";
		String serverXMLBackupPath = SERVER_HOME + File.separator + "conf" + File.separator  + "server_habackup.xml";
		String colDBServerXMLPath = SERVER_HOME + File.separator + "ColDB" + File.separator + "conf" + File.separator + "server.xml";
		String colDBServerXMLBackupPath = SERVER_HOME + File.separator + "ColDB" + File.separator + "conf" + File.separator + "server_habackup.xml";
		pullSSLCertificatesFromPrimaryServer("conf" + File.separator + "server.xml",serverXMLPath,serverXMLBackupPath,"");
		pullSSLCertificatesFromPrimaryServer("ColDB" + File.separator+ "conf"+File.separator +"server.xml",colDBServerXMLPath,colDBServerXMLBackupPath,"ColDB" + File.separator);
	}

	/**
	 * The local server.xml is backed up, and the primary's server.xml is pulled over it so the
	 * https Connector's keystoreFile and keystorePass can be read. The keystore file is pulled
	 * next. The local server.xml is then restored from the backup, and only those two attributes
	 * are overwritten with the primary's values. A failed pull returns early without touching the
	 * local keystore settings.
	 */
	public static void pullSSLCertificatesFromPrimaryServer(String relativeFilePath, String serverXMLPath, String serverXMLBackupPath,String keyStorePathPrefix) throws Exception {
		File serverXMLFile = new File(serverXMLPath);
		File serverXMLBackupFile = new File(serverXMLBackupPath);
		try {
			restoreAndBackupServerXML(serverXMLPath, serverXMLBackupPath);
			OPHASyncUtil syncUtil = OPHASyncUtil.getInstance(getHAProperties());			
			syncUtil.addRelativeFile(relativeFilePath);
			if(!syncUtil.pullFile()) {
				LOGGER.log(Level.INFO,"[HA] Unable to pull Server XML from primary server");
				return;
			}
			String parentKeyStoreFile = getPropertyFromServerXMLFile("keystoreFile","https",serverXMLPath);
			String keyPass = getPropertyFromServerXMLFile("keystorePass", "https",serverXMLPath);
			// A keystoreFile value such as conf/server.keystore becomes conf\server.keystore, so
			// the relative path matches the local separator before it is handed to the sync
			// request.
			if (SystemUtils.IS_OS_WINDOWS) {
				parentKeyStoreFile = handleFileSeperator(parentKeyStoreFile,true);
			}
			syncUtil = OPHASyncUtil.getInstance(getHAProperties());
			syncUtil.addRelativeFile(keyStorePathPrefix+parentKeyStoreFile);
			if(!syncUtil.pullFile()) {
				LOGGER.log(Level.INFO,"[HA] Unable to pull keystore file from primary server");
				return;
			}
			// The pulled primary copy is removed and the local backup moved back, so every other
			// Connector setting stays local.
			org.apache.commons.io.FileUtils.forceDelete(serverXMLFile);
			java.nio.file.Files.move(serverXMLBackupFile.toPath(),serverXMLFile.toPath(),StandardCopyOption.REPLACE_EXISTING);
			updatePropertyInServerXML("keystoreFile",parentKeyStoreFile,"https",serverXMLPath);
			updatePropertyInServerXML("keystorePass",keyPass,"https",serverXMLPath);
		} catch(Exception ex) {
			LOGGER.log(Level.INFO,"[HA] Problem while pulling ssl certificates ",ex);
			LOGGER.log(Level.INFO,"[HA] Problem while pulling ssl certificates. file : {0}",new Object[]{serverXMLPath});
			throw ex;
		} finally {
			LOGGER.log(Level.INFO,"[HA] Going to restore server xml from backup if not already done");
			// On the success path the backup was already moved; it still exists only after an
			// early return or an exception.
			if (serverXMLBackupFile.exists()) {
				java.nio.file.Files.move(serverXMLBackupFile.toPath(),serverXMLFile.toPath(),StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * A backup left by an interrupted run is restored first, so the new backup always captures the
	 * local file rather than a pulled primary copy. The fresh copy is then taken.
	 */
	public static void restoreAndBackupServerXML(String serverXMLAbsolutePath, String serverXMLBackupPath) throws IOException {
		File serverXml = new File(serverXMLAbsolutePath);
		File serverXmlBackup = new File(serverXMLBackupPath);
		if (serverXmlBackup.exists()) {
			org.apache.commons.io.FileUtils.forceDelete(serverXml);
			org.apache.commons.io.FileUtils.moveFile(serverXmlBackup,serverXml);
		}
		org.apache.commons.io.FileUtils.copyFile(serverXml,serverXmlBackup);
	}
	
    /**
     * Requires config and peerHAProperties to be loaded. Username fields are added only on
     * Windows, and both password fields are always empty strings.
     */
    public static JSONObject getHAConfigJSON() {
    	JSONObject json = new JSONObject();
    	json.put("appserver1",config.ipaddr());
    	json.put("appserver2",config.getPeerIP());
    	json.put("webserverport1",peerHAProperties.getProperty("http.poll.connectorport"));
    	json.put("webserverport2",config.connectorPort());
		if (SystemUtils.IS_OS_WINDOWS) {
			json.put("username1",peerHAProperties.getProperty("repl.username"));
			json.put("password1","");
			json.put("username2", getHAProperties().getProperty("repl.username"));
			json.put("password2","");
		}
    	return json;
    }
    
    public static JSONObject getHADetails() {
    	JSONObject jsonObject = new JSONObject();
    	jsonObject.put("config",getHAConfigJSON());
    	jsonObject.put("healthStatus",HATask.getHealthStatusJSON());
    	return jsonObject;
    }

    public static void loadHAProps() throws IOException {
    	loadHAProps(false);
    }
    
    /**
     * Always re-reads ha.conf; config is rebuilt only when reloadProps is true. On a primary first
     * startup without reload, peer values come from the primary info file: for example, its
     * primaryWebServerPort becomes the peer's http.poll.connectorport. Any failure, including a
     * key missing from that file making setProperty throw, is logged and not rethrown.
     */
    public static void loadHAProps(boolean reloadProps) throws IOException {
    	try {
            haProperties = FileUtils.readPropertyFile(new File(HA_CONF_PATH));
            config = getHAConfig(reloadProps);
            if (isPrimaryFirstStartup && !reloadProps) {
            	LOGGER.log(Level.INFO,"[HA] Loading Peer HA Properties from primary Info");
            	Properties primaryInfo = Util.readPropertiesFile(HA_PRIMARY_INFO_FILE);
            	peerHAProperties.setProperty("http.poll.connectorport", primaryInfo.getProperty("primaryWebServerPort"));
            	peerHAProperties.setProperty("repl.username",primaryInfo.getProperty("primaryMachineUsername"));
            	peerHAProperties.setProperty("repl.password",primaryInfo.getProperty("primaryMachinePassword"));
            	peerHAProperties.setProperty("ipaddr", primaryInfo.getProperty("standbyServerIP"));
            } else {
            	// Assigns the same object the getter already stored in the field, after a fresh
            	// replication.
            	peerHAProperties = getPeerHAProperties(true);
            }
            LOGGER.log(Level.INFO,"[HA] Standby HA properties read successfully");
   	   } catch(Exception e) {
   		   LOGGER.log(Level.INFO,"[HA] Problem while getting standby HA properties {0}",new Object[]{e.getMessage()});
   	   }
   }


    /**
     * On a primary first startup, primary_info.txt is pushed, and a failed push throws before the
     * lock file is deleted. The lock file stays, so the next startup takes this path again. Other
     * startups send the update info instead. Uses the haProperties field, which loadHAProps fills
     * beforehand.
     */
    public static void pushFilesToStandby() throws Exception{
    	// check for primary startup lock file
    	File haLockFile = new File(HA_PRIMARY_STARTUP_LOCKFILE);
    	if (isPrimaryFirstStartup) {
			LOGGER.log(Level.INFO,"[HA] Going to push necessary files to standby server during first startup");
			OPHASyncUtil syncUtil = OPHASyncUtil.getInstance(haProperties);
            syncUtil.addRelativeFile(Paths.get("conf","primary_info.txt").toString());
			boolean status = syncUtil.pushFile();
			if (!status) {
				LOGGER.log(Level.INFO,"[HA] Failed to push configuration files to standby");
                throw new RuntimeException("Failed to push configuration files to standby");
			}
			LOGGER.log(Level.INFO,"[HA] Files pushed to standby");
            String peerServerIP = OPHAUtil.getHAProperties().getProperty("peer.ip");
            // The /32 mask limits each pg_hba entry to the single peer address. The first grant
            // covers all databases and the second covers replication, both with md5
            // authentication.
            PostgresConfUtil.grantAccessForHost(peerServerIP + "/32", "all", "all", "md5", "host", true);
            PostgresConfUtil.grantAccessForHost(peerServerIP + "/32", "replication", "all", "md5", "host", true);
    	} else {
    		updateAndPushPrimaryInfoToPeerServer();
    	}
    	// delete the lock file
        LOGGER.log(Level.INFO,"[HA]  Delete HA Startup Lock File , Exit code :: {0}", haLockFile.delete());
    }

    /**
     * The boolean result of pushFile is ignored, so a failed push is not reported here.
     */
    public static void pushISCFilesToStandByServer() {
        LOGGER.log(Level.INFO, "Pushing ISC Files to Standby Server");
        OPHASyncUtil syncUtil = OPHASyncUtil.getInstance(haProperties);
        syncUtil.addRelativeFile(Paths.get("conf","primary_info.txt").toString());
        syncUtil.pushFile();
        LOGGER.log(Level.INFO, "ISC Files pushed to Standby Server");
    }

    /**
     * Does nothing when HA is disabled. Directories are added with MIRROR, files individually, and
     * the consumer then decides whether the batch is pushed or pulled.
     */
    private static void syncFiles(final List<HAFileSyncParams> relativePathList,
                                    final Consumer<OPHASyncUtil> syncOperator) {
        if (isHAEnabled()) {
            OPHASyncUtil syncUtil = OPHASyncUtil.getInstance(getHAProperties());
            relativePathList.forEach((path) -> {
               if (path.isDirectory()) {
                   syncUtil.addRelativeDirectory(path.getRelativePath(), SyncOperation.MIRROR);
               }
               else {
                   syncUtil.addRelativeFile(path.getRelativePath());
               }
            });
            syncOperator.accept(syncUtil);
        }
    }

    public static void pullFilesFromPeer(final List<HAFileSyncParams> relativePathList) {
        syncFiles(relativePathList, OPHASyncUtil::pullFile);
    }
    
    public static void pushFilesToStandby(final List<HAFileSyncParams> relativePathList) {
        syncFiles(relativePathList, OPHASyncUtil::pushFile);
    }

    public static void pushFilesToStandby(final HAFileSyncParams relativePath) {
        pushFilesToStandby(List.of(relativePath));
    }

    /**
     * The lock file is created and pushed first. Then the local lock is removed and a small
     * properties file holding the current web server port and database port is written and pushed.
     * Results of both pushes are ignored.
     */
    public static void updateAndPushPrimaryInfoToPeerServer() throws Exception {
    	Path primaryUpdateInfoFilePath = Paths.get(HA_PRIMARY_UPDATE_INFO_FILE);
    	try {
			Files.deleteIfExists(primaryUpdateInfoFilePath);
			Path updateLockFilePath = Paths.get(HA_STANDBY_UPDATE_LOCKFILE);
			if (!Files.exists(updateLockFilePath)) {
				Files.createFile(updateLockFilePath);
			}

            OPHASyncUtil syncUtil = OPHASyncUtil.getInstance(getHAProperties());
            syncUtil.addRelativeFile(Paths.get("bin","ha_standby_update.lock").toString());
            syncUtil.pushFile();

    		Files.deleteIfExists(updateLockFilePath);
    		LOGGER.log(Level.INFO,"[HA] Creating primary update info file with only necessary updated information");
    		// Builds the Properties with an anonymous subclass whose instance initializer sets the
    		// two keys.
    		HAGeneralUtil.writePropertiesToFile(HA_PRIMARY_UPDATE_INFO_FILE,  new Properties() {{
    			setProperty("primaryWebServerPort", HASetup.getHttpServerPort());
    			setProperty("primaryDBPort", PostGresDB.getInstance().getDBPort());
    		}});
    		LOGGER.log(Level.INFO,"[HA] Primary update info file created successfully");
            syncUtil = OPHASyncUtil.getInstance(getHAProperties());
            syncUtil.addRelativeFile(Paths.get("conf","primary_update_info.txt").toString());
            syncUtil.pushFile();
			LOGGER.log(Level.INFO,"[HA] Primary update info file pushed to standby server");
    	}
    	finally {
    		
    		// Deleting here keeps the info file from lingering locally whether or not the pushes
    		// succeed.
    		Files.deleteIfExists(primaryUpdateInfoFilePath);
    	}

    }
    
    /**
     * All five license-related files go in one push; any error is logged and swallowed so callers
     * continue.
     */
    public static void pushLicenseFilesToStandby() {
        try {
            if (isHAEnabled()) {
                OPHASyncUtil syncUtil = OPHASyncUtil.getInstance(getHAProperties());
                syncUtil.addRelativeFile(Paths.get("conf","install.txt").toString());
                syncUtil.addRelativeFile(Paths.get("lib","AdventNetLicense.xml").toString());
                syncUtil.addRelativeFile(Paths.get("lib","RegisteredLicense.xml").toString());
                syncUtil.addRelativeFile(Paths.get("lib","product.dat").toString());
                syncUtil.addRelativeFile(Paths.get("lib","petinfo.dat").toString());
                syncUtil.pushFile();
                LOGGER.log(Level.INFO,"[HA] License Files pushed to standby");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO,"[HA] Problem while Pushing License Files :: {0}",ex.getMessage());
        }
    }

    public static HAConfig getHAConfig() throws Exception {
    	return getHAConfig(false);
    }

    /**
     * If ha.conf.file is configured, for example conf/custom.conf, the file read is
     * SERVER_HOME/conf/custom.conf; otherwise it is SERVER_HOME/conf/ha.conf. The cached config is
     * replaced only on the first call or when reloadConfig is true.
     */
    public static HAConfig getHAConfig(boolean reloadConfig) throws Exception {
        if (config == null || reloadConfig) {
            String confFilePath = PersistenceInitializer.getConfigurationValue("ha.conf.file") != null ? AppResources.SERVER_HOME+File.separator+PersistenceInitializer.getConfigurationValue("ha.conf.file") : AppResources.SERVER_HOME+File.separator+"conf"+File.separator+"ha.conf";
            Properties props = FileUtils.readPropertyFile(new File(confFilePath));
            config = new HAConfig();
            config.initialize(props);
        }
        return config;
    }

    /**
     * Merges the submitted port, and on Windows the username and encrypted password, into the
     * local ha.conf. It then refreshes haProperties and rebuilds config. An empty password keeps
     * the stored one.
     */
    public static JsonObject saveStandbyServerDetails(ZDBRequest request) throws Exception {
    	JsonObject json = new JsonObject();
    	Properties newProp = new Properties();
		newProp.put("http.poll.connectorport", request.getParameter("port"));
		if (SystemUtils.IS_OS_WINDOWS) {
			newProp.put("repl.username", request.getParameter("username"));
			String password = request.getParameter("password");
			if (!password.equals("")) {
				newProp.put("repl.password", CryptoUtil.encrypt(request.getParameter("password"),2));
			}
		}
    	storePropertiesInFile(newProp, new File(HA_CONF_PATH));
    	haProperties  = FileUtils.readPropertyFile(new File(HA_CONF_PATH));
    	getHAConfig(true);
    	json.addProperty("status","success");
    	json.addProperty("message","noactionstandby");
    	return json;
    }

    /**
     * Compares submitted values with the peer's current properties and builds a map of only the
     * changed keys; username and password count only on Windows. A healthy peer, status 0, is
     * updated directly and then restarted for a credential change or shut down for a port change.
     * Otherwise, non-Windows returns error 1 and Windows pushes an edited ha.conf. The method then
     * waits for the peer to report the new values.
     */
    public static JsonObject savePrimaryServerDetails(ZDBRequest request) throws Exception {
    	JsonObject json = new JsonObject();
    	String successMsg = "";
        int updateScheduleTimeinSeconds = 240;
        String port = request.getParameter("port");
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        boolean passwordChanged = false;
        // An empty submitted password never counts as a change; otherwise the decrypted stored
        // peer password is compared with it.
        if (!password.equals("") && !CryptoUtil.decrypt(peerHAProperties.getProperty("repl.password")).equals(password)) {
        	passwordChanged = true;
        }
        boolean portChanged = !peerHAProperties.getProperty("http.poll.connectorport").equals(port);
        boolean usernameChanged = !(peerHAProperties.getProperty("repl.username").equals(username));
        Properties newProp = new Properties();
        if (portChanged) {
            newProp.put("http.poll.connectorport", port);
        }
		if (SystemUtils.IS_OS_WINDOWS) {
			if (usernameChanged) {
				newProp.put("repl.username", username);
			}
			if (passwordChanged) {
				newProp.put("repl.password", CryptoUtil.encrypt(password,2));
			}
		}
    	// With nothing changed, success is returned with an empty message and no peer contact.
    	if (!newProp.isEmpty()) {
            if (HATask.reloadAndGetPeerHealthStatus() == 0) {
                LOGGER.log(Level.INFO,"[HA] Updating Primary server changes through Mickey Implementation");
            	HAUtil.updateSecondaryHAConfig(newProp);
            	if (SystemUtils.IS_OS_WINDOWS && (usernameChanged || passwordChanged)) {
            		successMsg = "restart";
                	HAUtil.restartSecondaryServer();
            	} else if (portChanged) {
            		successMsg = "shutdown";
                	HAUtil.shutDownSecondaryServer();
            	}
            } else {
    			if (!SystemUtils.IS_OS_WINDOWS) {
    				json.addProperty("status", "error");
    				json.addProperty("message", "1");
    				return json;
    			}
                LOGGER.log(Level.INFO,"[HA] Updating Primary server changes through New Implementation");
                savePrimaryServerDetails_newImpl(newProp);
    			successMsg = "noationprimary";
            }
            Boolean isCredentialsUpdated = false;
            Long starttime = System.currentTimeMillis();
            // The limit is 240 * 1000 = 240000 ms. Each round sleeps 10000 ms before reloading
            // peer properties, so there are about 24 checks at most before error 2 is returned.
            while(!isCredentialsUpdated && (System.currentTimeMillis() - starttime) < updateScheduleTimeinSeconds* 1000) {
                LOGGER.log(Level.INFO,"[HA] Waiting for standby server to update credentials");
                Thread.sleep(10000);
            	loadHAProps(true);
        		if (SystemUtils.IS_OS_WINDOWS) {
        			// On Windows, port and username must both match, and the password is compared
        			// only when it was changed.
        			isCredentialsUpdated = peerHAProperties.getProperty("http.poll.connectorport").equals(port)
        	                && peerHAProperties.getProperty("repl.username").equals(username)
        	                && (passwordChanged?CryptoUtil.decrypt(peerHAProperties.getProperty("repl.password")).equals(password):true);
        		} else {
        			isCredentialsUpdated = peerHAProperties.getProperty("http.poll.connectorport").equals(port);
        		}
            }
            if (isCredentialsUpdated) {
                json.addProperty("status", "success");
                json.addProperty("message", successMsg);
            } else {
                LOGGER.log(Level.INFO,"[HA] Credentials not properly updated in standby server");
                json.addProperty("status","error");
                json.addProperty("message","2");
            }
    	} else {
			json.addProperty("status", "success");
			json.addProperty("message", successMsg);
		}
    	return json;
    }

    /**
     * ha.conf is backed up first. The peer's properties are merged into the local file, then the
     * new values are merged over them, and the result is pushed as conf/ha.conf. Because
     * storePropertiesInFile merges, local keys absent from the peer set stay in the pushed file.
     * The finally block always restores the local file and deletes the backup.
     */
    public static void savePrimaryServerDetails_newImpl(Properties newProps) throws IOException {
        try {
            config = getHAConfig();
            Util.copyFile(HA_CONF_PATH, HA_DIR_PATH+separator+"ha_backup.conf");
            storePropertiesInFile(getPeerHAProperties(false), new File(HA_CONF_PATH));
            storePropertiesInFile(newProps, new File(HA_CONF_PATH));
            OPHASyncUtil syncUtil = OPHASyncUtil.getInstance(haProperties);
            syncUtil.addRelativeFile(Paths.get("conf","ha.conf").toString());
            syncUtil.pushFile();
            LOGGER.log(Level.INFO,"[HA] Primary details pushed to standby server");
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"[HA] Problem while pushing primary details to standby server {0}",new Object[]{e.getMessage()});
        } finally {
            Util.copyFile(HA_DIR_PATH+separator+"ha_backup.conf", HA_CONF_PATH);
            Files.deleteIfExists(Path.of(HA_DIR_PATH+separator+"ha_backup.conf"));
        }
    }

    /**
     * Sends nothing unless mail is configured, and nothing for an unrecognized notifyOn value.
     * After the down and out-of-sync mails, HATask's standby-down lock file is created. Any
     * exception is logged and swallowed.
     */
    public static void sendEmailNotification(String notifyOn) {
        LOGGER.log(Level.INFO,"[HA] Notifying user about {0}",new Object[]{notifyOn});
        I18NMap i18n = I18NAPI.get(null,null,null,null);
        try {
            if (OPMailUtil.isConfigured()) {
            	String adminMail = ZROPUtil.getAdminUserEmail();
            	String productName = ZADomainAPI.getProductName();
                if (notifyOn.equals("standbyDown")) {
                	ZDBMailUtil.send(i18n.f("zrop.ha.standby.down.email.notify.sub"), i18n.f("zrop.ha.standby.down.email.notify.body", new Object[]{peerHAProperties.getProperty("ipaddr"),ZADomainAPI.getServerAliasUrl(null),productName}), adminMail, adminMail,"system_generated");
                	HATask.standbyDownLockFile.createNewFile();
                } else if (notifyOn.equals("standbyOutOfSync")) { 
                	ZDBMailUtil.send(i18n.f("zrop.ha.standby.out.of.sync.email.notify.sub"), i18n.f("zrop.ha.standby.out.of.sync.email.notify.body", new Object[]{ZADomainAPI.getServerAliasUrl(null),productName}), adminMail, adminMail,"system_generated");
                	HATask.standbyDownLockFile.createNewFile();
                } else if (notifyOn.equals("standbyTakeOver")) {
                	Properties properties = OPHAUtil.getHAProperties();
                	// The takeover mail uses this server's ipaddr and the peer.ip from the local
                	// ha.conf.
                	ZDBMailUtil.send(i18n.f("zrop.ha.standby.takeover.email.notify.sub",new Object[]{productName}), i18n.f("zrop.ha.standby.takeover.email.notify.body", new Object[]{productName,properties.getProperty("ipaddr"),properties.getProperty("peer.ip")}), adminMail, adminMail,"system_generated");
                } else if (notifyOn.equals("standbyOnline")) {
                	ZDBMailUtil.send(i18n.f("zrop.ha.standby.online.email.notify.sub"), i18n.f("zrop.ha.standby.online.email.notify.body",  new Object[]{ZADomainAPI.getServerAliasUrl(null),productName}), adminMail, adminMail,"system_generated");
                }
            } else {
                LOGGER.log(Level.INFO,"[HA] Mail has not been configured");
            }
        } catch(Exception e) {
            LOGGER.log(Level.INFO,"[HA] Exception while sending email about {0}, Exception :: {1}",new Object[]{notifyOn,e.getMessage()});
        }
    }

    public static void mergeAppPropertiesFromPrimary() throws Exception {
    	Path appPropFilePath = Paths.get(SERVER_HOME, "conf", "app.properties");
    	Path appPropBackupFilePath = Paths.get(SERVER_HOME, "conf", "ha", "app_backup.properties");
    	// A backup left by an interrupted run is restored first, which also frees the backup path
    	// for the copy below.
    	if (appPropBackupFilePath.toFile().exists()) {
			Files.move(appPropBackupFilePath, appPropFilePath, StandardCopyOption.REPLACE_EXISTING);
		}
    	try {
			// Files.copy without REPLACE_EXISTING fails if the backup exists, which the preceding
			// move rules out.
			Files.copy(appPropFilePath, appPropBackupFilePath);
            OPHASyncUtil syncUtil = OPHASyncUtil.getInstance(getHAProperties());
            syncUtil.addRelativeFile(Paths.get("conf","app.properties").toString());
            syncUtil.pullFile();

			Set<String> excludeKeys = new HashSet<>();
			excludeKeys.add("root.webinf.path");
			excludeKeys.add("app.contextPath");
            // Merges the pulled primary app.properties with the local backup, leaving out
            // root.webinf.path and app.contextPath.
            ConfigHandlerFactory.getMergeHandler(FileType.PROPERTIES).merge(appPropFilePath.toAbsolutePath().toString(),
					appPropBackupFilePath.toAbsolutePath().toString(),excludeKeys);
    		LOGGER.log(Level.INFO,"Successfully merged app.properties from primary");
    	}
    	catch(Exception ex) {
    		LOGGER.log(Level.INFO,"[HA] Problem while merging app properties",ex);
    		throw ex;
    	}
    	finally {
			// Moves the backup file over app.properties on success or failure, so whatever the
			// merge handler left at the backup path becomes the live file.
			Files.move(appPropBackupFilePath, appPropFilePath, StandardCopyOption.REPLACE_EXISTING);
    	}
    	// Reached only when no exception was rethrown, so a failed merge skips the reload.
    	com.zoho.sas.container.AppResources.load(appPropFilePath.toString());
		LOGGER.log(Level.INFO,"[HA] Reloaded the app.properties after merging the app.properties from primary server");
    }

    /**
     * Sets home to the canonical form of the server.home system property and keeps every other
     * entry in the file.
     */
    public static void updateServerPathInUpdatePropertiesFile(String filePath) throws IOException {
		Properties newProp = new Properties();
		String path = new File(System.getProperty("server.home")).getCanonicalPath();
		newProp.put("home", path);
		storePropertiesInFile(newProp, new File(filePath));
    }
    
    /**
     * Reads the existing file, overlays the given entries so new values win, and rewrites the
     * whole file. For example, a=1,b=2 plus b=3 gives a=1,b=3. Comments and ordering of the
     * original file are not kept.
     */
    public static void storePropertiesInFile(Properties props, File file) throws IOException {
    	Properties properties = FileUtils.readPropertyFile(file);
    	properties.putAll(props);
    	
    	FileOutputStream fout = null;
        fout = new FileOutputStream(file);
        try {
	        properties.store(fout, null);
        } catch(IOException e) {
            // An IOException during store reopens the file, truncating it, and writes once more; a
            // second failure propagates after the finally closes the stream.
            fout.close();
            fout = new FileOutputStream(file);
            properties.store(fout, null);
        }
    	finally {
			if (fout != null) {
				fout.close();
			}
    	}
    }

	/**
	 * Null or empty input returns "". Otherwise, on Windows forward slashes become File.separator,
	 * and on other systems backslashes do.
	 */
	public static String handleFileSeperator(String file, boolean isWindows) {
		if (file != null && !file.isEmpty()) {
			if (isWindows) {
				file = file.replace("/",File.separator); // if filepath contains "/" in windows it may not work
			}
			else {
				file = file.replace("\\",File.separator);
			}
			return file;
		}
		return "";
	}

	/**
	 * Returns the attribute of the first Connector whose scheme attribute matches. DOM
	 * getAttribute yields "" for an absent attribute, and "" is also returned when no Connector
	 * matches.
	 */
	public static String getPropertyFromServerXMLFile(String key,String scheme, String fileName) throws IOException,SAXException {
		File file = new File(fileName);
		DocumentBuilder documentBuilder = SecurityUtil.getDocumentBuilder();
		Document document = documentBuilder.parse(file);
		Element root = document.getDocumentElement();
		NodeList connectorList = root.getElementsByTagName("Connector");
		for (int i=0; i<connectorList.getLength(); i++) {
			Element connectorEl = (Element) connectorList.item(i);
			if (connectorEl.getAttribute("scheme").equals(scheme)) {
				return connectorEl.getAttribute(key);
			}
		}
		return "";
	}
	
	/**
	 * Unlike the getter, sets the attribute on every matching Connector. The whole document is
	 * then rewritten from the root element with indentation enabled.
	 */
	public static void updatePropertyInServerXML(String key,String value, String scheme ,String fileName) throws TransformerException,IOException,SAXException {
		File file = new File(fileName);
		DocumentBuilder documentBuilder = SecurityUtil.getDocumentBuilder();
		Document document = documentBuilder.parse(file);
		Element root = document.getDocumentElement();
		NodeList connectorList = root.getElementsByTagName("Connector");
		for (int i=0; i<connectorList.getLength(); i++) {
			Element connectorEl = (Element) connectorList.item(i);
			if (connectorEl.getAttribute("scheme").equals(scheme)) {
				connectorEl.setAttribute(key, value);
			}
		}
		try (FileWriter writer = new FileWriter(file)) {
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource domSource = new DOMSource(root);
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
		}

	}

    /**
     * A health status of 0 is the running state, the same test savePrimaryServerDetails uses
     * before contacting the peer.
     */
    public static boolean isStandbyRunning() throws Exception {
        return HATask.reloadAndGetPeerHealthStatus() == 0;
    }
}
