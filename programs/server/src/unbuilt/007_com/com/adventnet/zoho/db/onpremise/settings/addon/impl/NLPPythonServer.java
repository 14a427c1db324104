/*
 * Manages an add-on that unpacks a Python NLP server into a microservice directory, sets up its
 * security XML, and starts or stops it through shell scripts. Two add-on settings hold its state:
 * "is.nlppythonserver.installed", written by installAddOn, and "nlppythonserver.nodeid", written
 * when the node is registered. installAddOn must succeed before startNLPServer or stopNLPServer
 * will do anything, because both check that installed flag. A registered node whose server is not
 * the current one makes install and start skip their work, so the server runs only on the server
 * of its node. startNLPServer publishes the chosen host and port to application properties and
 * writes the port back into the node record.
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

public class NLPPythonServer extends AbstractAddOnManager
{

    private static final Logger LOGGER = Logger.getLogger(NLPPythonServer.class.getName());
    private static final String MICRO_SERVICES_PATH;
    private static final String XML_PATH;
    private static final String SECURITY_XML;
    private static final String SECURITY_PRIVATE_KEY_XML;
    private static final String ZROP_SECURITY_PRIVATE_KEY;
    private static final String SCRIPT_PATH;

    /**
     * All paths hang off START_PATH: scripts live in microservice/spacynlp/spacy_server and
     * security files in its security_xmls subfolder.
     */
    static
    {
        MICRO_SERVICES_PATH = START_PATH + File.separator + "microservice";
        XML_PATH = MICRO_SERVICES_PATH + File.separator + "spacynlp" + File.separator + "spacy_server" + File.separator + "security_xmls";
        SECURITY_XML = XML_PATH + File.separator + "security.xml";
        SECURITY_PRIVATE_KEY_XML = XML_PATH + File.separator + "security-privatekey.xml";
        ZROP_SECURITY_PRIVATE_KEY = START_PATH + File.separator + "conf" + File.separator + "security-privatekey.xml";
        SCRIPT_PATH = MICRO_SERVICES_PATH + File.separator + "spacynlp" + File.separator + "spacy_server";
        // A failure to create the microservice directory is only logged, so the class still loads
        // and later file steps are where the error shows up.
        try
        {
            File dir = new File(MICRO_SERVICES_PATH);
            if(!dir.exists())
            {
                FileUtils.forceMkdir(dir);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE,"Microservices directory failed due to exception - ",e);
        }
    }

    @Override
    public Boolean downloadAddOn() throws Exception
    {   
        boolean isAddonUpToDate = APIFactoryProvider.getZRGeneralUtil().isAddOnUptodate("zia");
        if (!isAddonUpToDate)
        {
            LOGGER.log(Level.INFO, "NLP Python Server is not up to date. Downloading the latest version.");
            ZropAddonUtil.downloadAddonPackage("zia", AddOnFactory.INSTANCE.getSourcePath("zia"));
        }

        return super.downloadAddOn();
    }

    /**
     * Returns null in three cases: no node id stored, no node found for that id, or any exception
     * during the lookup, which is logged.
     */
    private static NLPPYServerNode getNLPNode()
    {
        try
        {
            Long id = SettingsManager.getAddOnSettingsManager().getLongValue("nlppythonserver.nodeid");
            if(id == null)
            {
                return null;
            }
            Optional<NLPPYServerNode> node = NLPPYServerApi.INSTANCE().getNodeService().getNodeConfigManager().get(id);
            return node.orElse(null);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while fetching NLP Python Server node", e);
        }
        return null;
    }

    @Override
    public Boolean installAddOn()
    {
        NLPPYServerNode node = getNLPNode();
        if(Objects.nonNull(node) &&  !node.getServerEntity().getId().equals(PCAppDistribution.INSTANCE().getServerId()))
        {
            LOGGER.log(Level.INFO, "NLP Node is not installed in the current server");
            return false;
        }

        try
        {
            // Removes the previous spacynlp tree so that no old files stay mixed with the newly
            // extracted ones.
            FileUtils.deleteDirectory(new File(MICRO_SERVICES_PATH + File.separator + "spacynlp"));
            ZROPAddOnSettingsUtil.unZipFiles(NLP_PYTHON_SERVER_SRC, MICRO_SERVICES_PATH);
            // Copies the server's own private key XML over the one in security_xmls, replacing it
            // if present.
            FileUtils.copyFile(new File(ZROP_SECURITY_PRIVATE_KEY), new File(SECURITY_PRIVATE_KEY_XML), StandardCopyOption.REPLACE_EXISTING);
            // Sets service.name to "ZROP" in security.xml, then points the IAM server URL property
            // at the URL ChangeHostPort builds.
            Util.updatePropInXMLFile(SECURITY_XML, "property", "name", "service.name", "value", "ZROP");
            String iamURL = ChangeHostPort.getIAMUrl(true, true, false);
            Util.updatePropInXMLFile(SECURITY_XML, "property", "name", "com.adventnet.iam.server.url", "value", iamURL);
            // The source package is deleted only after extraction and configuration succeed, so a
            // failure earlier leaves it in place for a retry.
            FileUtils.forceDelete(new File(NLP_PYTHON_SERVER_SRC));
            SettingsManager.getAddOnSettingsManager().addSetting("is.nlppythonserver.installed", "true");
            // Registers a node only when none is stored, so repeated installs reuse the existing
            // node and its id.
            if(Objects.isNull(node))
            {
                registerApp();
            }
            return true;
        }
        catch (Exception e)
        {

            LOGGER.log(Level.SEVERE, "unable to extract zia {0}", e.getCause());
            return false;
        }
    }

    @Override
    public String getKey()
    {
        return "nlppythonserver";
    }

    public static void startNLPServer()
    {
        boolean isAddonInstalled = SettingsManager.getAddOnSettingsManager().getBooleanValue("is.nlppythonserver.installed");
        if(isAddonInstalled)
        {
            try {
                NLPPYServerNode node = getNLPNode();
                // Runs when no node is registered or the node belongs to this server; in the first
                // case the host comes from the current node.
                if(!Objects.nonNull(node) ||  node.getServerEntity().getId().equals(PCAppDistribution.INSTANCE().getServerId()))
                {
                    Path workDir = Paths.get(SCRIPT_PATH);
                    // The port string comes from ChangeHostPort given "8410"; the same value is
                    // passed to run.sh, published, and stored on the node.
                    String port = ChangeHostPort.checkAndReturnValidPort("8410");
                    // start() launches run.sh and returns at once without waiting; its output and
                    // errors are discarded, so a script failure is not logged here.
                    new ProcessBuilder("bash", "run.sh", "--port", port).directory(workDir.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                    String host = Objects.nonNull(node) ? node.getServerEntity().getHost() : PCAppDistribution.INSTANCE().getCurrentNode().getServerEntity().getHost();
                    // For example host "nodeA" and port "8410" give "nodeA:8410", set at runtime
                    // in AppResources and also written to the app properties file so it persists
                    // across restarts.
                    String pyServer = host + ":" + port;
                    AppResources.setProperty("askzia.reports.internal.domain", pyServer);
                    ZDBFileUtil.updateKeyValuePair(ZROPInitialSetup.APP_PROP_FILEPATH, "askzia.reports.internal.domain", pyServer);
                    if(Objects.nonNull(node))
                    {
                        try
                        {
                            // The node's PORT is updated in its own try, so a failure here is
                            // logged while the address already published stays in place.
                            ConverterUtils.setNewValue(node.getNodeConnDetails(), "PORT", Integer.parseInt(port));
                            NLPPYServerApi.INSTANCE().getNodeService().getNodeConfigManager().update(node);
                        }
                        catch (Exception e)
                        {
                            LOGGER.log(Level.SEVERE, "Failed to update the port", e);
                        }
                    }
                }
                else
                {
                    LOGGER.log(Level.INFO, "NLP Node is not installed in the current server");
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while starting NLP Python Server", e);
            }
        }
    }

    public static void stopNLPServer() {
        boolean isAddonInstalled = SettingsManager.getAddOnSettingsManager().getBooleanValue("is.nlppythonserver.installed");
        Path workDir = Paths.get(SCRIPT_PATH);

        // Runs shutdown.sh only when installed and the script directory exists; like start, it
        // does not wait for the script to finish.
        if(isAddonInstalled && Files.exists(workDir)) {
            try {
                new ProcessBuilder("bash", "shutdown.sh").directory(workDir.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while stopping NLP Python Server", e);
            }
        }
    }

    private void registerApp()
    {
        try
        {
            // The node is tied to the primary app node's server id and the fixed port 8410;
            // startNLPServer later overwrites PORT with the port it actually uses.
            long appServerId = PCAppDistribution.INSTANCE().getPrimaryAppNode().getServerEntity().getId();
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
            // The returned id is saved as "nlppythonserver.nodeid" so getNLPNode can find the node
            // later; a registration failure is only logged, and installAddOn still reports
            // success.
            Long id = (Long) NLPPYServerApi.INSTANCE().getNodeService().getNodeConfigManager().add(node);
            SettingsManager.getAddOnSettingsManager().addSetting("nlppythonserver.nodeid", String.valueOf(id));
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while registering NLP Python Server node", e);
        }
    }

}
