/*
 * Installs, starts and stops an add-on service whose scripts are unpacked under the microservice
 * directory, and ties it to a node record. Install removes any previous copy, unzips the package
 * for the OS, rewrites the copied security files and, when no node is recorded yet, registers one
 * and saves its id in add-on settings. Start and stop read the install flag from settings and do
 * nothing when the external-deploy property is set. Start also requires that any recorded node
 * belongs to this server, and it publishes the chosen host and port and writes that port back to
 * the node.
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
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

public class NLPPythonServer extends AbstractAddOnManager {
    private static final Logger LOGGER = Logger.getLogger(NLPPythonServer.class.getName());
    /**
     * Every path here derives from START_PATH: the service's scripts live in SCRIPT_PATH and its
     * security XML files in XML_PATH beneath it.
     */
    private static final String MICRO_SERVICES_PATH = START_PATH + File.separator + "microservice";
    private static final String XML_PATH = MICRO_SERVICES_PATH + File.separator + "spacynlp" + File.separator + "spacy_server" + File.separator + "security_xmls";
    private static final String SECURITY_XML = XML_PATH + File.separator + "security.xml";
    private static final String SECURITY_PRIVATE_KEY_XML = XML_PATH + File.separator + "security-privatekey.xml";
    /**
     * The server's own key file, copied over the service's security-privatekey.xml on every
     * install and every start.
     */
    private static final String ZROP_SECURITY_PRIVATE_KEY = START_PATH + File.separator + "conf" + File.separator + "security-privatekey.xml";
    private static final String SCRIPT_PATH = MICRO_SERVICES_PATH + File.separator + "spacynlp" + File.separator + "spacy_server";
    /**
     * Worked out once from the os.name property at class load; start and stop use it to choose
     * between the .bat scripts run through cmd.exe and the .sh scripts run through bash.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");
    private static final String WINDOWS_START_SCRIPT = "run.bat";
    private static final String WINDOWS_STOP_SCRIPT = "shutdown.bat";

    static {
        // Runs once at class load so the unzip target exists before any install; a failure is only
        // logged, so class loading still succeeds.
        try {
            File dir = new File(MICRO_SERVICES_PATH);
            if (!dir.exists()) {
                FileUtils.forceMkdir(dir);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Microservices directory failed due to exception - ", e);
        }
    }

    @Override
    public Boolean downloadAddOn() throws Exception {
        // The check uses the ZIA key, not this class's key; when that add-on is out of date its
        // package is downloaded and its settings are marked as downloaded with no update pending,
        // and the parent's download then runs in every case.
        boolean isAddonUpToDate = APIFactoryProvider.getZRGeneralUtil().isAddOnUptodate(ZIA);
        if (!isAddonUpToDate) {
            LOGGER.log(Level.INFO, "ZIA Addon is not up to date. Downloading the latest version.");
            ZropAddonUtil.downloadAddonPackage(ZIA, AddOnFactory.INSTANCE.getSourcePath(ZIA));
            // requireNonNull throws NullPointerException if no settings key is returned, which
            // leaves the method before the parent download runs.
            SettingsManager.getAddOnSettingsManager().addSetting(Objects.requireNonNull(ZropAddonUtil.getAddonDBEntryKey(ZIA, KeyAction.IS_DOWNLOADED)), "true");
            SettingsManager.getAddOnSettingsManager().addSetting(Objects.requireNonNull(ZropAddonUtil.getAddonDBEntryKey(ZIA, KeyAction.IS_UPDATE_AVAILABLE)), "false");
        }
        return super.downloadAddOn();
    }

    private static NLPPYServerNode getNLPNode() {
        try {
            // A null here means no node id was ever stored, and callers treat that as a node not
            // yet registered.
            Long id = SettingsManager.getAddOnSettingsManager().getLongValue(NLP_NODE_ID);
            if (id == null) {
                return null;
            }

            Optional<NLPPYServerNode> node = NLPPYServerApi.INSTANCE().getNodeService().getNodeConfigManager().get(id);
            return node.orElse(null);
        }
        catch (Exception e) {
            // A failed lookup is logged and also yields null, so callers cannot tell it apart from
            // a node that was never registered.
            LOGGER.log(Level.SEVERE, "Error while fetching NLP Python Server node", e);
        }

        return null;
    }

    @Override
    public Boolean installAddOn() {
        NLPPYServerNode node = getNLPNode();
        // A node recorded for another server blocks installation here; a null node lets
        // installation go ahead and leads to registration below.
        if (Objects.nonNull(node) && !node.getServerEntity().getId().equals(PCAppDistribution.INSTANCE().getServerId())) {
            LOGGER.log(Level.INFO, "NLP Node is not installed in the current server");
            return false;
        }

        try {
            String srcDir = SystemUtils.IS_OS_LINUX ? NLP_PYTHON_SERVER_SRC : NLP_PYTHON_SERVER_WIN_SRC;
            // The previous unpacked copy is removed first so that files left out of a newer
            // package do not linger.
            FileUtils.deleteDirectory(new File(MICRO_SERVICES_PATH + File.separator + "spacynlp"));
            ZROPAddOnSettingsUtil.unZipFiles(srcDir, MICRO_SERVICES_PATH);
            // This must run after unzipping because it overwrites files that the archive has just
            // placed.
            syncConfigToNLPServer();
            // The downloaded archive is deleted only after extraction and sync succeed, so a
            // failure at either step leaves it in place for a retry.
            FileUtils.forceDelete(new File(srcDir));
            SettingsManager.getAddOnSettingsManager().addSetting(NLP_INSTALL_KEY, "true");
            if (Objects.isNull(node)) {
                // registerApp logs its own failures, so installation still returns true even when
                // no node id gets stored.
                registerApp();
            }
            return true;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "unable to extract zia", e);
        }
        return false;
    }

    /**
     * Copies the server's key file over the service's key file, then sets service.name and
     * com.adventnet.iam.server.url in security.xml; install and every start call it, so these
     * values follow the current configuration.
     */
    private static void syncConfigToNLPServer() throws Exception {
        // sync security-privatekey.xml with the ZROP security key
        FileUtils.copyFile(new File(ZROP_SECURITY_PRIVATE_KEY), new File(SECURITY_PRIVATE_KEY_XML), StandardCopyOption.REPLACE_EXISTING);
        // change the service name in security.xml to name ZROP
        Util.updatePropInXMLFile(SECURITY_XML, "property", "name", "service.name", "value", "ZROP");
        // change the iam url in security.xml to the ZROP iam url
        String iamURL = ChangeHostPort.getIAMUrl(true, true, true);
        Util.updatePropInXMLFile(SECURITY_XML, "property", "name", "com.adventnet.iam.server.url", "value", iamURL);
    }

    @Override
    public String getKey() {
        return NLP_PYTHON_SERVER;
    }

    public static void startNLPServer() {
        // When the external-deploy property is set, nothing is started here and the published
        // domain is left unchanged.
        boolean isKdaExternallyDeployed = AppResources.getBoolean("za.key.driver.external.deploy");
        if (isKdaExternallyDeployed) {
            return;
        }
        boolean isAddonInstalled = SettingsManager.getAddOnSettingsManager().getBooleanValue(NLP_INSTALL_KEY);
        if (isAddonInstalled) {
            try {

                NLPPYServerNode node = getNLPNode();
                // Start goes ahead when no node is recorded or when the recorded node's server id
                // matches this server's id.
                if (!Objects.nonNull(node) || node.getServerEntity().getId().equals(PCAppDistribution.INSTANCE().getServerId())) {
                    syncConfigToNLPServer();
                    Path workDir = Paths.get(SCRIPT_PATH);
                    // The string returned for the preferred port 8410 is used three times: as the
                    // script argument, in the published domain and in the node record.
                    String port = ChangeHostPort.checkAndReturnValidPort("8410");
                    ProcessBuilder processBuilder;
                    if (IS_WINDOWS) {
                        processBuilder = new ProcessBuilder("cmd.exe", "/c", WINDOWS_START_SCRIPT, "--port", port);
                    } else {
                        processBuilder = new ProcessBuilder("bash", "run.sh", "--port", port);
                    }
                    // The process starts without being waited on and its output is discarded, so a
                    // script that fails to bring the service up is not detected here.
                    processBuilder.directory(workDir.toFile())
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                            .redirectError(ProcessBuilder.Redirect.DISCARD)
                            .start();
                    // The host comes from the recorded node, or from the current node when none is
                    // recorded; for a host h and port 8410 the value is "h:8410".
                    String pyServer = (Objects.nonNull(node) ? node.getServerEntity().getHost() : PCAppDistribution.INSTANCE().getCurrentNode().getServerEntity().getHost()) + ":" + port;
                    AppResources.setProperty("askzia.reports.internal.domain", pyServer);
                    // The value is stored both in memory and in the app properties file, so it
                    // also persists on disk.
                    ZDBFileUtil.updateKeyValuePair(ZROPInitialSetup.APP_PROP_FILEPATH, "askzia.reports.internal.domain", pyServer);
                    if (Objects.nonNull(node)) {
                        try {
                            // Keeps the node record's port in step with the port just used, which
                            // replaces the 8410 set at registration; a failure here is logged and
                            // does not undo the start.
                            ConverterUtils.setNewValue(node.getNodeConnDetails(), "PORT", Integer.parseInt(port));
                            NLPPYServerApi.INSTANCE().getNodeService().getNodeConfigManager().update(node);
                        }
                        catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Failed to update the port", e);
                        }
                    }
                } else {
                    LOGGER.log(Level.INFO, "NLP Node is not installed in the current server");
                }
            }
            catch (Exception e) {
                // Any earlier failure, config sync included, skips all the remaining steps of the
                // start.
                LOGGER.log(Level.SEVERE, "Error while starting NLP Python Server", e);
            }
        }
    }

    public static void stopNLPServer() {
        boolean isKdaExternallyDeployed = AppResources.getBoolean("za.key.driver.external.deploy");
        if (isKdaExternallyDeployed) {
            return;
        }
        boolean isAddonInstalled = SettingsManager.getAddOnSettingsManager().getBooleanValue(NLP_INSTALL_KEY);
        Path workDir = Paths.get(SCRIPT_PATH);
        // Stopping needs both the install flag and an existing script directory, and it does not
        // check which server owns the node; the shutdown script also runs without being waited on.
        if(isAddonInstalled && Files.exists(workDir)) {
            try {
                ProcessBuilder processBuilder;
                if (IS_WINDOWS) {
                    processBuilder = new ProcessBuilder("cmd.exe", "/c", WINDOWS_STOP_SCRIPT);
                } else {
                    processBuilder = new ProcessBuilder("bash", "shutdown.sh");
                }
                processBuilder.directory(workDir.toFile())
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while stopping NLP Python Server", e);
            }
        }
    }

    private void registerApp() {
        try {
            // The node is tied to this server with the default port 8410.
            // startNLPServer later overwrites the port with the one it actually used.
            long appServerId = PCAppDistribution.INSTANCE().getServerId();

            NodeConnectionDetails nodeConnectionDetails = NodeConnectionDetails.builder().serverId(appServerId).port(8410).build();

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

            // add the node to the ZROP
            Long id = (Long) NLPPYServerApi.INSTANCE().getNodeService().getNodeConfigManager().add(node);
            // The id is saved as a decimal string that getNLPNode reads back as a Long; if add
            // fails, nothing is saved and the next install tries to register again.
            SettingsManager.getAddOnSettingsManager().addSetting(NLP_NODE_ID, String.valueOf(id));
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while registering NLP Python Server node", e);
        }
    }
}
