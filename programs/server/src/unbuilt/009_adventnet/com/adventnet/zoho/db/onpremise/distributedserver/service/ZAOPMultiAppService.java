/*
 * Product-specific multi-app service that supplies node registration, licensing, cleanup and
 * startup hooks to the multi-app framework. Startup work happens inside getModifiedNodeDetails:
 * request processors are registered, a non-primary node pulls license files and initializes its
 * license, and HA security settings are applied. After that the license validator is scheduled and
 * given its managers, and an HA standby takeover is checked before the base details are returned.
 * Cleanup, license reinitialization and HA validation can end the process by stopping or
 * restarting it through the wrapper. Server paths come from the server.home and server.dir system
 * properties, which are copied into AppResources.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.controller.action.ControllerAutoRegisterProcessor;
import com.adventnet.zoho.db.onpremise.distributedserver.coldb.license.ControllerLicenseManager;
import com.adventnet.zoho.db.onpremise.distributedserver.license.MultiAppLicReqProcessor;
import com.adventnet.zoho.db.onpremise.distributedserver.license.MultiAppLicenseManager;
import com.adventnet.zoho.db.onpremise.distributedserver.license.scheduler.LicenseValidatorTask;
import com.adventnet.zoho.db.onpremise.distributedserver.noderegister.ZAOPDefaultNodeRegister;
import com.adventnet.zoho.db.onpremise.distributedserver.noderegister.ZAOPNodeRegister;
import com.adventnet.zoho.db.onpremise.distributedserver.util.PCCommonUtils;
import com.adventnet.zoho.db.onpremise.ha.OPHAUtil;
import com.adventnet.zoho.db.onpremise.ha.license.HALicReqProcessor;
import com.adventnet.zoho.db.onpremise.ha.license.HALicenseManager;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseCache;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicenseUtil;
import com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.impls.AntivirusHandler;
import com.adventnet.zoho.db.onpremise.securityconfig.service.securityControls.impls.HSTSHandler;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.pc.common.component.cleanup.CleanupFilesImpl;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANodeService;
import com.zoho.onprem.fw.pc.core.components.license.LicenseManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.MultiAppService;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.clientserver.PCRequestDispatcher;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.deployment.RegisterNode;
import com.zoho.onprem.fw.util.WrapperUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public class ZAOPMultiAppService extends MultiAppService {
		
	private static final Logger LOGGER = Logger.getLogger(ZAOPMultiAppService.class.getName());
	
	//Register Node
	@Nonnull
	@Override
	protected Optional<RegisterNode> registerDefaultNode(){
		return Optional.of(ZAOPDefaultNodeRegister.getInstance());
	}

	@Nonnull
	@Override
	protected Optional<RegisterNode> registerNode() {
		return Optional.of(ZAOPNodeRegister.getInstance());
	}

	@Override
	public void destroy() throws Exception {
	}
	
	@Nonnull
	@Override
	protected Optional<JSONObject> getModifiedNodeDetails(){
		// The steps run in this order, and any checked exception aborts startup as a
		// RuntimeException. HA validation and the security config catch their own errors and only
		// log them.
		try {
			LOGGER.log(Level.INFO, "Retrieving Application's modified details for startup");
			addReqProcessors();
			childServerInit();
			handleZAOPSecurityConfig();
			LicenseValidatorTask.scheduleTask();
			addLicenseManagers();
			validateHAStartup();
			return super.getModifiedNodeDetails();
		} 
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private void validateHAStartup() {
		// Only a standby taking over in an HA setup is checked; every other start skips this
		// validation.
		if( OPHAUtil.isHAEnabled() && OPHAUtil.isStandbyTakeover() ) {
			LOGGER.log(Level.INFO, "[HA] Validating HA takeover");
			try {
				String ipAddr = OPHAUtil.getHAProperties().getProperty("ipaddr");
				Criteria criteria = new Criteria(new Column("PCHADetails", "IP_ADDRESS"),ipAddr,0);
				// The HA node row is looked up by this instance's configured ipaddr. If no row
				// matches, nothing happens; if one exists but is not ACTIVE, the instance is
				// stopped.
				PCHANodeService.INSTANCE().getNodeConfigManager().getByCriteria(criteria).ifPresent(pchaNode -> {
					try {
						if(pchaNode.getNodeStatus().getStatusCode() != NodeStatus.ACTIVE.getStatusCode()) {
							WrapperUtils.stopNormally("License has been violated. Shutting down the instance");
						}
					}catch(Exception e) {
						LOGGER.log(Level.INFO, "[HA] Problem while validating takeover ", e);
						throw new RuntimeException(e);
					}
				});
			}
			catch(Exception ex) {
				// The RuntimeException thrown inside the lambda also lands here, so a failed check
				// is logged and startup continues.
				LOGGER.log(Level.INFO, "[HA] Problem while validating HA startup", ex);
			}
		}
	}

	private void addReqProcessors() throws Exception {
		// The license processors are registered under the names their license managers report,
		// while the controller processor uses a fixed key.
		PCRequestDispatcher.INSTANCE().addRequestProcessor("CONTROLLER_REGISTER_PROCESSOR", ControllerAutoRegisterProcessor.getInstance());
		PCRequestDispatcher.INSTANCE().addRequestProcessor(MultiAppLicenseManager.getInstance().getLicenseReqProcessorName(), MultiAppLicReqProcessor.getInstance());
		PCRequestDispatcher.INSTANCE().addRequestProcessor(HALicenseManager.getInstance().getLicenseReqProcessorName(), HALicReqProcessor.getInstance());
	}

	private void childServerInit() throws Exception {
		// Only non-primary nodes pull license files and load app properties before the license is
		// initialized; the primary skips this block.
		if (!PCAppDistribution.INSTANCE().isPrimaryApp()) {
	        ZROPLicenseCache.getInstance().pullLicenseFiles();
	        loadAppProps();
	        ZROPLicenseUtil.initializeLicenseDuringStartUp();
		}
	}

    @SuppressWarnings("deprecation")
	private void handleZAOPSecurityConfig() {
        try {
        	// This load also covers primary nodes, where childServerInit does not call
        	// loadAppProps.
        	loadAppProps();
        	AntivirusHandler antivirusHandler = new AntivirusHandler();
        	antivirusHandler.handleForHA();
        	HSTSHandler hstsHandler = new HSTSHandler();
        	hstsHandler.handleForHA();
        } catch (Exception ex) {
			LOGGER.log(Level.INFO,"[PC] Problem while handling antivirus and HSTS config for HA",ex);
        }
 	}

	private void addLicenseManagers() {
        // Three managers are registered under fixed keys. This runs after
        // LicenseValidatorTask.scheduleTask in getModifiedNodeDetails.
        LicenseValidatorTask.getInstance().addLicenseManager("MULTIAPP", MultiAppLicenseManager.getInstance());
        LicenseValidatorTask.getInstance().addLicenseManager("CONTROLLER", ControllerLicenseManager.getInstance());
        LicenseValidatorTask.getInstance().addLicenseManager("HA", HALicenseManager.getInstance());
	}

	@Override
	protected Optional<LicenseManager<PCAppNode>> getLicenseManager() {
		return Optional.of(MultiAppLicenseManager.getInstance());
	}

	@Override
	protected void cleanupImpl() {
		 // The primary instance is never cleaned up; only secondary nodes delete their local files
		 // and mark themselves deleted.
		 if (PCAppDistribution.INSTANCE().isPrimaryApp()) {
			 LOGGER.log(Level.INFO, "[PC] Primary instance cannot be cleaned up");
			 return;
		 }
		 ConsoleOut.println("Going to cleanup files");
		 CleanupFilesImpl.builder().relativeCleanupFileList(List.of(Paths.get("snapshots"), Paths.get("localdfsnonimgfiles"), Paths.get("Backup")))
		 	.build().execute();
		 PCAppNode appNode = (PCAppNode) PCAppDistribution.INSTANCE().getCurrentNode();
		 // The node is marked DELETED and persisted before the stop call, so the status is stored
		 // before the process ends.
		 appNode.setNodeStatus(NodeStatus.DELETED.getStatusCode());
		 CodeBlockExecutor.runAsUnchecked(() -> PCAppNodeService.INSTANCE().getNodeConfigManager().update((Entity) appNode));
		 WrapperUtils.stopNormally("Cleanup completed. Shutting down the instance");
	}
	
	private void loadAppProps() throws IOException {
		// server.home takes precedence: it is copied to both server.dir and server.home, and
		// conf/app.properties under it is loaded. With only server.dir set, that value becomes
		// server.home and no file is loaded, and with neither set nothing changes.
		if(System.getProperty("server.home") != null) {
	    	AppResources.setProperty("server.dir", System.getProperty("server.home"));
	    	AppResources.setProperty("server.home", System.getProperty("server.home"));
            AppResources.load(null, System.getProperty("server.home") + File.separator + "conf" + File.separator + "app.properties");
		}
		else {
			String serverHome = System.getProperty("server.dir");
			if(serverHome != null) {
				AppResources.setProperty("server.home", serverHome);
			}
		}
	}

	@Override
	protected void reInitLicense() {
		// Fresh license files are pulled first so the restarted instance comes up with them.
		ZROPLicenseCache.getInstance().pullLicenseFiles();
		WrapperUtils.restart("License files updated. Restarting the instance");
	}

	@Nonnull
	@Override
	protected Integer getWebServerPort() {
		// Reads the port attribute of the https connector from conf/server.xml under SERVER_HOME.
		// A value that is not a number, or is absent, makes Integer.valueOf throw
		// NumberFormatException.
		String port = CodeBlockExecutor.getWithUncheckedException(() -> PCCommonUtils.getPropertyFromServerXMLFile("port", "https", Paths.get(SERVER_HOME.toString(), "conf", "server.xml").toString()));
		return Integer.valueOf(port);
	}
	
	@Nonnull
	@Override
	protected String getBuildVersion() {
		// During a patch upgrade (system property isPatchUpgrade set to true) the version already
		// stored for this node is reported. Otherwise the trimmed BUILDNUMBER from the product
		// info is returned.
		if (Boolean.getBoolean("isPatchUpgrade")) {
			PCAppNode appNode = CodeBlockExecutor.getWithUncheckedException(() -> getNodeService().getNodeConfigManager().getOrThrow(getNodeId()));
			return appNode.getVersion();
        }

		return ZROPSupportUtil.getProductInfo().getProperty("BUILDNUMBER").trim();
	}
}
