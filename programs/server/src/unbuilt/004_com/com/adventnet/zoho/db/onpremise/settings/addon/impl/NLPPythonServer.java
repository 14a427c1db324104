/*
 * Installs, starts and stops a bundled spaCy NLP Python microservice on this server and registers
 * it as a node. downloadAddOn fetches the "zia" package when it is out of date. installAddOn
 * replaces the extracted spacynlp tree, syncs security settings into it, sets the installed flag
 * and registers a node if none is stored. startNLPServer and stopNLPServer run run.sh or
 * shutdown.sh only while that flag is set. The stored "nlppythonserver.nodeid" ties these
 * together: if it names a node on another server, install and start do nothing here.
 */
package com.adventnet.zoho.db.onpremise.settings.addon.impl;

import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.DefaultNodeRegistrationHandler;
import com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework.NLPPYServerApi;
import com.adventnet.zoho.db.onpremise.microservices.services.nlpPyServer.framework.config.node.NLPPYServerNode;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.onpremise.settings.ZROPAddOnSettingsUtil;
import com.adventnet.zoho.db.onpremise.settings.addon.AddOnFactory;
import com.adventnet.zoho.db.onpremise.settings.addon.enums.KeyAction;
import com.adventnet.zoho.db.onpremise.settings.addon.util.ZropAddonUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.sas.container.AppResources;
import com.zoho.servicelauncher.util.ChangeHostPort;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class NLPPythonServer extends AbstractAddOnManager {

    private static final Logger LOGGER = Logger.getLogger(NLPPythonServer.class.getName());
    private static final String MICRO_SERVICES_PATH = START_PATH + File.separator + "microservice";
    /**
     * Holds the security.xml and private-key copy that syncConfigToNLPServer writes into the
     * extracted service.
     */
    private static final String XML_PATH = MICRO_SERVICES_PATH + File.separator + "spacynlp" + File.separator + "spacy_server" + File.separator + "security_xmls";
    private static final String SECURITY_XML = XML_PATH + File.separator + "security.xml";
    private static final String SECURITY_PRIVATE_KEY_XML = XML_PATH + File.separator + "security-privatekey.xml";
    private static final String ZROP_SECURITY_PRIVATE_KEY = START_PATH + File.separator + "conf" + File.separator + "security-privatekey.xml";
    /**
     * Working directory for both run.sh and shutdown.sh; it exists only after installAddOn has
     * unzipped the package.
     */
    private static final String SCRIPT_PATH = MICRO_SERVICES_PATH + File.separator + "spacynlp" + File.separator + "spacy_server";

    static {
        // Runs once at class load so the unzip target exists before any install; a failure is only
        // logged, and a later unzip into a missing directory would then fail inside installAddOn.
        try{
            File dir = new File(MICRO_SERVICES_PATH);
            if (!dir.exists()) {
                FileUtils.forceMkdir(dir);
            }
        } catch (Exception e){
            LOGGER.log(Level.SEVERE,"Microservices directory failed due to exception - ",e);
        }
    }

    @Override
    public Boolean downloadAddOn() throws Exception {
        // Downloads only when the add-on is reported stale, then marks it downloaded with no
        // pending update; the base download step always runs afterwards.
        boolean isAddonUpToDate = APIFactoryProvider.getZRGeneralUtil().isAddOnUptodate("zia");
        if(!isAddonUpToDate){
            LOGGER.log(Level.INFO,"ZIA Addon is not up to date. Downloading the latest version.");
            ZropAddonUtil.downloadAddonPackage("zia", AddOnFactory.INSTANCE.getSourcePath("zia"));
            // requireNonNull throws if no settings key is returned, after the package has already
            // been downloaded.
            SettingsManager.getAddOnSettingsManager().addSetting(Objects.requireNonNull(ZropAddonUtil.getAddonDBEntryKey("zia", KeyAction.IS_DOWNLOADED)),"true");
            SettingsManager.getAddOnSettingsManager().addSetting(Objects.requireNonNull(ZropAddonUtil.getAddonDBEntryKey("zia", KeyAction.IS_UPDATE_AVAILABLE)),"false");
        }
        return super.downloadAddOn();
    }

    /**
     * Returns null when no id is stored, no node has that id, or the lookup throws. Callers read
     * null as "not registered", so a failed lookup leads installAddOn to register a new node.
     */
    private static NLPPYServerNode getNLPNode(){
        try{
            Long id = SettingsManager.getAddOnSettingsManager().getLongValue("nlppythonserver.nodeid");
            if (id == null) {
                return null;
            }
            Optional<NLPPYServerNode> node = NLPPYServerApi.INSTANCE().getNodeService().getNodeConfigManager().get(id);
            return node.orElse(null);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error while fetching NLP Python Server node", e);
            return null;
        }
    }

    @Override
    public Boolean installAddOn() {
        NLPPYServerNode node = getNLPNode();
        // A stored node whose server id differs from this server's means the service runs
        // elsewhere; nothing on disk is touched.
        if (Objects.nonNull(node) && !node.getServerEntity().getId().equals(PCAppDistribution.INSTANCE().getServerId())){
            LOGGER.log(Level.INFO, "NLP Node is not installed in the current server");
            return false;
        }
        try {
            // Removes the previous spacynlp tree so files dropped from a newer package cannot
            // linger after the unzip.
            FileUtils.deleteDirectory(new File(MICRO_SERVICES_PATH + File.separator + "spacynlp"));
            ZROPAddOnSettingsUtil.unZipFiles(NLP_PYTHON_SERVER_SRC, MICRO_SERVICES_PATH);
            // Must follow the unzip because it writes into the freshly extracted security_xmls.
            // The source archive is deleted and the installed flag set only if extraction and sync
            // succeed; any earlier failure returns false with the flag unchanged.
            syncConfigToNLPServer();
            FileUtils.forceDelete(new File(NLP_PYTHON_SERVER_SRC));
            SettingsManager.getAddOnSettingsManager().addSetting("is.nlppythonserver.installed","true");
            // Registers only on a first install; a reinstall on the owning server keeps the
            // existing node record.
            if(Objects.isNull(node)){
                registerApp();
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"unable to extract zia {0}", e.getCause());
            return false;
        }
    }

    /**
     * Overwrites the service's private-key file with the one under conf and sets service.name and
     * the IAM server URL in security.xml. It runs on install and again on every start, so changes
     * to the conf key or IAM host reach the service at its next start.
     */
    private static void syncConfigToNLPServer() throws Exception {
        //copy the security-private key xml to the microservice path
        FileUtils.copyFile(new File(ZROP_SECURITY_PRIVATE_KEY), new File(SECURITY_PRIVATE_KEY_XML), StandardCopyOption.REPLACE_EXISTING);
        //update the service name in security.xml
        Util.updatePropInXMLFile(SECURITY_XML, "property", "name", "service.name", "value", "ZROP");
        //replace the iam server url in security.xml
        String iamURL = ChangeHostPort.getIAMUrl(true, true, true);
        Util.updatePropInXMLFile(SECURITY_XML, "property", "name", "com.adventnet.iam.server.url", "value", iamURL);
    }

    @Override
    public String getKey() {
        return "nlppythonserver";
    }

    public static void startNLPServer(){
        // When this property is true, neither start nor stop launches any script.
        boolean isKdaExternallyDeployed = AppResources.getBoolean("za.key.driver.external.deploy");
        if (isKdaExternallyDeployed) return;
        boolean isAddonInstalled = SettingsManager.getAddOnSettingsManager().getBooleanValue("is.nlppythonserver.installed");
        if (isAddonInstalled) {
            try {
                NLPPYServerNode node = getNLPNode();
                if (Objects.nonNull(node) && !node.getServerEntity().getId().equals(PCAppDistribution.INSTANCE().getServerId())){
                    LOGGER.log(Level.INFO, "NLP Node is not installed in the current server");
                    return;
                }
                syncConfigToNLPServer();
                Path workDir = Paths.get(SCRIPT_PATH);
                // The port handed back here, not necessarily 8410, is what run.sh receives and
                // what is recorded below.
                String port = ChangeHostPort.checkAndReturnValidPort("8410");
                // Output is discarded and start() does not wait, so a failing run.sh is not
                // detected here.
                ProcessBuilder nlpPythonServer = new ProcessBuilder("bash", "run.sh", "--port", port).directory(workDir.toFile())
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD);
                nlpPythonServer.start();
                // With a registered node, the address is host plus port, for example a host "h"
                // and port 8410 give "h:8410". It is set in runtime properties and persisted to
                // the app properties file so it holds after restart.
                if(Objects.nonNull(node)){
                    String pyServer = node.getServerEntity().getHost()+":"+port;
                    AppResources.setProperty("askzia.reports.internal.domain", pyServer);
                    ZDBFileUtil.updateKeyValuePair(ZROPInitialSetup.APP_PROP_FILEPATH, "askzia.reports.internal.domain", pyServer);
                    try{
                        // The process is already running, so a failure to store the new port is
                        // only logged and the node keeps its old port.
                        ConverterUtils.setNewValue(node.getNodeConnDetails(), "PORT", Integer.parseInt(port));
                        NLPPYServerApi.INSTANCE().getNodeService().getNodeConfigManager().update(node);
                    }catch (Exception e){
                        LOGGER.log(Level.SEVERE,"Failed to update the port",e);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Error while starting NLP Python Server",e);
            }
        }
    }

    public static void stopNLPServer(){
        boolean isKdaExternallyDeployed = AppResources.getBoolean("za.key.driver.external.deploy");
        if (isKdaExternallyDeployed) return;
        boolean isAddonInstalled = SettingsManager.getAddOnSettingsManager().getBooleanValue("is.nlppythonserver.installed");
        Path workDir = Paths.get(SCRIPT_PATH);
        // Requires the script directory too, because the process cannot start in a missing working
        // directory.
        if (isAddonInstalled && Files.exists(workDir)) {
            try {
                ProcessBuilder nlpPythonServer = new ProcessBuilder("bash", "shutdown.sh").directory(workDir.toFile()).
                        redirectOutput(ProcessBuilder.Redirect.DISCARD).
                        redirectError(ProcessBuilder.Redirect.DISCARD);
                nlpPythonServer.start();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,"Error while stopping NLP Python Server",e);
            }
        }
    }

    /**
     * Builds a node bound to this server on the fixed port 8410 with active status; startNLPServer
     * later corrects the port if another was chosen.
     */
    private void registerApp() {
        try{
            long appServerId = PCAppDistribution.INSTANCE().getServerId();
            NodeConnectionDetails nodeConnectionDetails = NodeConnectionDetails.builder()
                .serverId(appServerId)
                .port(8410)
                .build();
            GrpcEntity grpcEntity = DefaultNodeRegistrationHandler.createGrpcEntity();
            long currentTime = System.currentTimeMillis();
            NLPPYServerNode node = NLPPYServerNode.builder()
                    .nodeName("NLPPYServer")
                    .createdTime(currentTime)
                    .modifiedTime(currentTime)
                    .grpcEntity(grpcEntity)
                    .serverTypeId(NLPPYServerApi.SERVER_TYPE.getServerId())
                    .activeStatusCode(ActiveStatus.ACTIVE.getStatusCode())
                    .nodeConnDetails(nodeConnectionDetails)
                    .build();
            // The returned id is stored as text under the key getNLPNode reads. If adding fails,
            // no id is stored, so the next install tries to register again.
            Long id=(Long) NLPPYServerApi.INSTANCE().getNodeService().getNodeConfigManager().add(node);
            SettingsManager.getAddOnSettingsManager().addSetting("nlppythonserver.nodeid", String.valueOf(id));
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error while registering NLP Python Server node",e);
        }
    }
}
