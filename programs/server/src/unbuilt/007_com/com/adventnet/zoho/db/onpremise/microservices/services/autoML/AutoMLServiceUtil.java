/*
 * Runs the AutoML (DSML) add-on's lifecycle on a remote machine through a gRPC agent: it installs
 * the add-on, reports progress, starts and stops it, verifies a manual install and enables a
 * trial. Request handlers are registered by action name and return JSON replies. Long work runs on
 * two single-thread executors, guarded by the inherited isRunning and isOperationRunning flags.
 * Deployment runs its stages in a fixed order, because registration saves the node id that later
 * pings and property updates read back. The deployment stage persisted through loadStateFromDB
 * gates start and stop until it reaches COMPLETED.
 */
package com.adventnet.zoho.db.onpremise.microservices.services.autoML;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.onpremise.microservices.AbstractMicroServiceUtil;
import com.adventnet.zoho.db.onpremise.microservices.ServiceSettingsAdapter;
import com.adventnet.zoho.db.onpremise.microservices.configRegistry.model.ServiceConfig;
import com.adventnet.zoho.db.onpremise.microservices.enums.DeploymentStage;
import com.adventnet.zoho.db.onpremise.microservices.grpc.FileTransferAction;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCChannelBuilder;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCCommandExecutor;
import com.adventnet.zoho.db.onpremise.microservices.grpc.GRPCXMLFileActionHandler;
import com.adventnet.zoho.db.onpremise.microservices.iam.IAMRegistry;
import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.AutoMLApi;
import com.adventnet.zoho.db.onpremise.microservices.services.autoML.framework.config.node.MLNode;
import com.adventnet.zoho.db.onpremise.payments.LicenseMapping;
import com.adventnet.zoho.db.onpremise.payments.LicenseMappingManager;
import com.adventnet.zoho.db.onpremise.payments.ZAOPFeatureTrialUtil;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.onpremise.settings.addon.enums.KeyAction;
import com.adventnet.zoho.db.onpremise.settings.addon.util.ZropAddonUtil;
import com.adventnet.zoho.db.util.ZDBFileUtil;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.license.PCNodeGracePeriodTracker;
import com.zoho.sas.container.AppResources;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoMLServiceUtil extends AbstractMicroServiceUtil {
  private static final Logger LOGGER = Logger.getLogger(AutoMLServiceUtil.class.getName());

  /**
   * Deployment and start/stop use separate single-thread executors, so a start or stop never
   * queues behind a deployment, and tasks of the same kind run one at a time.
   */
  private final ExecutorService deploymentExecutor = Executors.newSingleThreadExecutor();
  private final ExecutorService operationExecutor = Executors.newSingleThreadExecutor();

  protected AutoMLServiceUtil(
      ServiceConfig config, ServiceSettingsAdapter adapter) {
    super(config, adapter);
  }

  /**
   * Maps each action name to its handler; every handler takes the ZDBRequest and returns its JSON
   * reply.
   */
  @Override
  public void registerCustomActions() {
    actionHandlers.put("deployAutoML", this::deployAutoML);
    actionHandlers.put("getDeploymentStatus", this::getDeploymentStatus);
    actionHandlers.put("startService", this::startService);
    actionHandlers.put("stopService", this::stopService);
    actionHandlers.put("upgradeService", this::upgradeService);
    actionHandlers.put("getLinksForDownload", this::getLinksForDownload);
    actionHandlers.put("verifyManualInstall", this::verifyManualInstall);
    actionHandlers.put("enableTrial", this::enableTrial);
  }

  /**
   * synchronized so that two callers cannot both pass the isRunning check below and submit two
   * deployments.
   */
  public synchronized JSONObject deployAutoML(ZDBRequest request) {
    JSONObject result = new JSONObject();

    if (isRunning) {
      result.put("status", false);
      result.put("message", "Deployment is already running.");
      result.put("stage", progressStatus);
      return result;
    }

    // 🔹 Check Service DB State (The "Hard Lock")
    DeploymentStage dbStage = loadStateFromDB();
    // A persisted COMPLETED stage blocks any redeploy, even after a restart, when the in-memory
    // isRunning flag is false again.
    if (dbStage == DeploymentStage.COMPLETED) {
      result.put("status", false);
      result.put("message", "AutoML is already installed and configured.");
      result.put("stage", dbStage.name());
      return result;
    }

    // 🔹 Start Execution
    isRunning = true;
    // 2. Update Initial Status
    updateProgress(dbStage.toString());
      adapter.saveDeploymentProgress(dbStage.name(), null);
    // 3. Async Execution
    deploymentExecutor.submit(
        () -> {
          try {
            runDeploymentLogic(adapter);
          } finally {
            isRunning = false;
          }
        });

    result.put("status", true);
    result.put("message", "Deployment started in background.");
    result.put("stage", progressStatus);
    return result;
  }

  public JSONObject getDeploymentStatus(ZDBRequest request) {
    JSONObject result = new JSONObject();

    // Fetch from DB using the adapter
    DeploymentStage currentStage = loadStateFromDB();
    String errorMessage = adapter.getDeploymentMessage();

    result.put("stage", progressStatus);
    result.put("isRunning", isRunning);
    // A stored message counts as a failure only while the stage is not COMPLETED. For example,
    // message "Installation script failed." at stage START_INSTALLATION gives status false, while
    // the same message at COMPLETED gives status true, still with the message.
    boolean hasFailed =
        errorMessage != null
            && !errorMessage.isEmpty()
            && currentStage != DeploymentStage.COMPLETED;
    result.put("status", !hasFailed);

    if (errorMessage != null && !errorMessage.isEmpty()) {
      result.put("message", errorMessage);
    }
    return result;
  }

  public JSONObject startService(ZDBRequest request) {
    JSONObject result = new JSONObject();
    DeploymentStage currentStage = loadStateFromDB();

    boolean status;
    String message;

    // The start request needs a finished deployment, because the node id and channel come from the
    // registration step.
    if (currentStage != DeploymentStage.COMPLETED) {
      status = false;
      message = "AutoML Service is not installed and configured yet.";
    } else {

      Long mlNodeId = adapter.getNodeId();
      GrpcChannel channel = AutoMLApi.INSTANCE().getGrpcChannelManager().get(mlNodeId);
      boolean isServiceUp = pingDSMLService(channel);
      if (isServiceUp) {
        status = true;
        message = "Service is already running.";
      } else if (isOperationRunning) {
        status = false;
        message = "Another operation is already running. Please try again later.";
      } else {
        isOperationRunning = true;
        operationExecutor.submit(
            () -> {
              try {
                // This resolves to the private startService(GrpcChannel) overload, which only
                // launches the remote script. The 60 s sleep keeps isOperationRunning set
                // afterwards, so new start or stop requests are refused while the service boots.
                startService(channel);
                Thread.sleep(60000L);
              } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to start AutoML service", e);
              } finally {
                isOperationRunning = false;
              }
            });
        status = true;
        message = "Service start initiated.";
      }
    }

    result.put("status", status);
    result.put("message", message);

    return result;
  }

  public JSONObject stopService(ZDBRequest request) {
    JSONObject result = new JSONObject();
    DeploymentStage currentStage = loadStateFromDB();

    boolean status;
    String message;

    // Mirrors startService: it refuses before deployment, reports success if the ping already
    // fails, and refuses while another operation runs.
    if (currentStage != DeploymentStage.COMPLETED) {
      status = false;
      message = "AutoML Service is not installed and configured yet.";
    } else {
      Long mlNodeId = adapter.getNodeId();
      GrpcChannel channel = AutoMLApi.INSTANCE().getGrpcChannelManager().get(mlNodeId);
      boolean isServiceUp = pingDSMLService(channel);
      if (!isServiceUp) {
        status = true;
        message = "Service is already stopped.";
      } else if (isOperationRunning) {
        status = false;
        message = "Another operation is already running. Please try again later.";
      } else {
        isOperationRunning = true;
        operationExecutor.submit(
            () -> {
              try {
                // The 30 s sleep holds the operation flag while the remote shutdown script takes
                // effect.
                stopService(channel);
                Thread.sleep(30000L);
              } catch (Exception e) {
                throw new RuntimeException(e);
              } finally {
                isOperationRunning = false;
              }
            });
        status = true;
        message = "Service stop initiated.";
      }
    }

    result.put("status", status);
    result.put("message", message);
    return result;
  }

  /**
   * Always answers status false. No remote action is taken.
   */
  public JSONObject upgradeService(ZDBRequest request) {
    JSONObject result = new JSONObject();
    result.put("status", false);
    result.put("message", "Not implemented yet.");
    return result;
  }

  /**
   * Unlike most handlers here, "status" is the string "success" rather than a boolean. The URLs
   * and paths come straight from the service configuration.
   */
  public JSONObject getLinksForDownload(ZDBRequest request) {
    JSONObject result = new JSONObject();
    result.put("status", "success");
    result.put("automlPackageUrl", config.getArtifactUrl());
    result.put("pcAgentUrl", config.getGrpcDownloadUrl());
    result.put("copyToPath", config.getFullDownloadPath());
    result.put("downloadLinks", toJsonArray(config.getDownloadLinks()));
    result.put("dependencyUrls", toJsonArray(config.getDependencyLinks()));
    return result;
  }

  public JSONObject enableTrial(ZDBRequest request) {
    JSONObject result = new JSONObject();
    try {
      // The feature id and the "true" value are passed through unchanged. Any exception is logged
      // and turned into status "failure".
      ZAOPFeatureTrialUtil.enableTrialForFeature(144, "true", request);
      result.put("status", "success");
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Failed to enable the trail ", e);
      result.put("status", "failure");
    }
    return result;
  }

  public JSONObject verifyManualInstall(ZDBRequest request) {
    // Every download and dependency file must exist under START_PATH at its configured path and
    // file name. allMatch is true for an empty stream, so with no links configured the check
    // reports success.
    boolean isFilesAvailable =
        Stream.concat(config.getDownloadLinks().stream(), config.getDependencyLinks().stream())
            .map(link -> START_PATH + File.separator + link.downloadPathWithFileName())
            .map(File::new)
            .allMatch(File::exists);
    if (isFilesAvailable) {
      // Only a successful check marks the download as completed. A failed check leaves the stored
      // flag untouched.
      adapter.setDownloadAsCompleted(true);
    }
    JSONObject result = new JSONObject();
    result.put("status", isFilesAvailable ? "success" : "failure");
    result.put(
        "message",
        isFilesAvailable
            ? "Manual installation verified successfully."
            : "Failed to verify manual installation. Please ensure that the required files are present in the specified paths.");
    return result;
  }

  /**
   * Serializes each link's type, URL, file name and path in list order. An empty list gives an
   * empty array.
   */
  private JSONArray toJsonArray(List<ServiceConfig.DownloadLink> links) {
    JSONArray array = new JSONArray();
    for (ServiceConfig.DownloadLink link : links) {
      JSONObject obj = new JSONObject();
      obj.put("type", link.getType());
      obj.put("downloadUrl", link.getDownloadUrl());
      obj.put("fileName", link.getFileName());
      obj.put("downloadPath", link.getDownloadPath());
      array.put(obj);
    }
    return array;
  }

  /**
   * Works through the stages in dependency order. REGISTER reads the port that the installer
   * wrote, and the later pings use the node id that REGISTER saves.
   */
  private void runDeploymentLogic(ServiceSettingsAdapter adapter) {
    Map<String, Object> gRPCConfig = adapter.getGrpcConfig();
    String host = (String) gRPCConfig.get("host");
    // The casts need the map to hold an Integer port and a Long serverId, or a ClassCastException
    // is thrown. That happens before the try, so it reaches the submitting lambda, whose finally
    // still clears isRunning.
    int port = (int) gRPCConfig.get("port");
    Long serverId = (Long) gRPCConfig.get("serverId");

    GrpcChannel finalChannel =
        GRPCChannelBuilder.buildChannel(host, port, adapter.getServiceAuthToken());

    try {
      // 1. Check Connection
      executeStage(
          DeploymentStage.PING_GRPC_AGENT,
          () -> {
            if (validateConnection(finalChannel)) {
              throw new Exception("Cannot connect to gRPC Agent.");
            }
          });

      // 2. Push Binary
      executeStage(DeploymentStage.PUSH_BINARY, () -> pushAutoMLFiles(finalChannel));

      // 3. Start Installation Script
      executeStage(
          DeploymentStage.START_INSTALLATION,
          () -> {
            if (!startInstall(finalChannel)) {
              throw new Exception("Installation script failed.");
            }
          });

      // 4. Register via IAM
      executeStage(
          DeploymentStage.REGISTER,
          () -> {
            String mlPort =
                readPropsFromRemoteFile(
                    finalChannel, CONF_DIR, "port.properties", "dsml.https.port");
            configureIAMAndKeys(finalChannel, gRPCConfig, mlPort);
            registerAutoMLApp(serverId, port, Integer.parseInt(mlPort));
          });

      // 5. Start AutoML Service
      executeStage(
          DeploymentStage.START,
          () -> {
            startService(finalChannel);
            // Polls for up to 300000 ms with a 30 s pause between tries, which gives roughly ten
            // pings before the stage fails.
            if (!pingDSMLService(finalChannel, 300000)) {
              throw new Exception("DSML Service did not start in expected time.");
            }
          });

      // 6.Set Add on settings
      SettingsManager.getAddOnSettingsManager()
          .addSetting(
              Objects.requireNonNull(
                  ZropAddonUtil.getAddonDBEntryKey("dsml", KeyAction.IS_UPTO_DATE)),
              "true");
      SettingsManager.getAddOnSettingsManager()
          .addSetting(
              Objects.requireNonNull(
                  ZropAddonUtil.getAddonDBEntryKey("dsml", KeyAction.IS_DOWNLOADED)),
              "true");
        SettingsManager.getAddOnSettingsManager()
                .addSetting(
                        Objects.requireNonNull(
                                ZropAddonUtil.getAddonDBEntryKey("dsml", KeyAction.IS_UPDATE_AVAILABLE)),
                        "false");
      // 7. Complete the deployment of AutoML
      updateMLProps(finalChannel);
      updateProgress(DeploymentStage.COMPLETED.name());
        updateStateInDB(DeploymentStage.COMPLETED);
        updateTrailDate();
    } catch (Exception e) {
      // An exception from any step skips the rest, so neither COMPLETED nor the add-on flags are
      // written. The error is only logged.
      LOGGER.log(Level.SEVERE, "AutoML Deployment Failed", e);
    } finally {
      isRunning = false;
      // The channel is closed using the same host, port and token it was built with.
      GRPCChannelBuilder.closeChannel(host, port, adapter.getServiceAuthToken());
    }
  }

    /**
     * Derives the AutoML URL from the registered node's host and the remote port. It stores the
     * URL in memory through AppResources and writes it to server.home/conf/app.properties, then
     * records the remote install path. Errors are logged, not rethrown.
     */
    private void updateMLProps(GrpcChannel channel) {
        try {
            Map<String, String> dsmlConfig = getDSMLConfig(channel);
            Properties properties = new Properties();
            // Set the connection URL for the AutoML service
            String autoMlUrl =
                    "https://" + dsmlConfig.get("host") + ":" + dsmlConfig.get("port");
            properties.setProperty("conn.automl.host.url", autoMlUrl);
            // Update the app.properties file

            AppResources.setProperty("conn.automl.host.url", autoMlUrl);

            ZDBFileUtil.writeIntoPropertyFile(
                    System.getProperty("server.home")
                            + File.separator
                            + "conf"
                            + File.separator
                            + "app.properties",
                    properties);
            // update to Service Settings Entity
            setMLInstallationPath(channel);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to update ML properties", e);
        }
    }

    /**
     * Sets CREATEDTIME to the current time on the first license mapping for feature 144. If there
     * are no mappings, nothing changes. Errors are only logged.
     */
    private void updateTrailDate() {
        try {
            LicenseMappingManager licManager = LicenseMappingManager.getInstance();
            Collection<LicenseMapping> mlTrail = licManager.getMappingsByFeatureId(144L);
            if(!mlTrail.isEmpty()){
                LicenseMapping mlMapping = mlTrail.stream().findFirst().get();
                ConverterUtils.setNewValue(mlMapping, "CREATEDTIME", System.currentTimeMillis());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to update trail date", e);
        }
    }

    private void setMLInstallationPath(GrpcChannel channel) {
        try {
            String dsmlHome = getHomeDir(channel);
            adapter.setInstalledPath(dsmlHome);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to set ML installation path", e);
        }
    }

  /**
   * Sends the downloaded artifact and the local installer script into the agent's Apps directory,
   * where startInstall expects to run the script.
   */
  private void pushAutoMLFiles(GrpcChannel channel) throws Exception {
    FileTransferAction fileTransferAction = new FileTransferAction(channel);
    fileTransferAction.sendFile(
        config.downloadPath(), "Apps" + File.separator + config.getDownloadFileName());
    fileTransferAction.sendFile(
        "conf" + File.separator + "autoMLInstaller.sh",
        "Apps" + File.separator + "autoMLInstaller.sh");
  }

  private boolean startInstall(GrpcChannel channel) throws Exception {
    GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
    Map<String, String> result =
        executor.executeCommand("Apps", List.of("bash", "autoMLInstaller.sh", "5000"));
    // Success is recognised only by this marker text in the command output. Any other output
    // counts as a failed install.
    return result.get("output").contains("DSML Installation Successful");
  }

  private void configureIAMAndKeys(
      GrpcChannel channel, Map<String, Object> gRPCConfig, String mlPort) throws Exception {
    // A null port means port.properties or its key could not be read, so registration stops before
    // anything is added to IAM.
    if (mlPort == null) {
      throw new Exception("Could not read DSML port from remote file.");
    }

    String dsmlServer = "https://" + gRPCConfig.get("host") + ":" + mlPort;

    // Registers the service in IAM under the "aiops" name. The key fetched next is looked up by
    // that same name.
    IAMRegistry.getInstance()
        .addService(
            "aiops",
            "AutoML",
            "AutoML Service",
            dsmlServer,
            dsmlServer,
            1,
            dsmlServer,
            1,
            1,
            1004,
            "aiops",
            0);
    String dsmlPrivateKey = IAMRegistry.getInstance().getISCPrivateKey("aiops");

    String dsmlHome = getHomeDir(channel);
    String iamUrl = ZADomainAPI.getServerAliasUrl(null) + "/iam";
    GRPCXMLFileActionHandler xmlHandler = new GRPCXMLFileActionHandler(channel);

    // With a null or blank private key, neither XML file is edited. Otherwise the key and this
    // server's IAM URL go into DSML's security files under its home directory.
    if (dsmlPrivateKey != null && !dsmlPrivateKey.isBlank()) {
      xmlHandler.handleXMLFile(
          dsmlHome,
          SECURITY_PRIVATE_KEY,
          "property",
          Map.of("name", "internalrequest.privatekey"),
          Map.of("value", dsmlPrivateKey));

      xmlHandler.handleXMLFile(
          dsmlHome,
          SECURITY_PROPERTIES_KEY,
          "property",
          Map.of("name", "com.adventnet.iam.internal.server"),
          Map.of("value", iamUrl));
    }
  }

  /**
   * The node record links the gRPC agent's port and token with the DSML HTTPS port on the same
   * server. Its grace period is zeroed and it is marked active. The returned id is saved as a
   * string and later read back through adapter.getNodeId.
   */
  private void registerAutoMLApp(Long serverId, int gRPCPort, int mlPort) throws Exception {
    GrpcEntity grpcEntity =
        GrpcEntity.builder()
            .accessToken(adapter.getServiceAuthToken())
            .useInterceptor(true)
            .grpcPort(gRPCPort)
            .build();
    NodeConnectionDetails nodeConnectionDetails =
        NodeConnectionDetails.builder().serverId(serverId).port(mlPort).build();
    PCNodeGracePeriodTracker gracePeriodTracker =
        PCNodeGracePeriodTracker.builder().gracePeriodStartDate(0L).gracePeriodExpiryDate(0L)
            .build();
    long currentTime = System.currentTimeMillis();

    MLNode mlNode =
        MLNode.builder()
            .nodeName("DSML")
            .createdTime(currentTime)
            .modifiedTime(currentTime)
            .serverTypeId(AutoMLApi.SERVER_TYPE.getServerId())
            .activeStatusCode(ActiveStatus.ACTIVE.getStatusCode())
            .grpcEntity(grpcEntity)
            .nodeConnDetails(nodeConnectionDetails)
            .gracePeriodTracker(gracePeriodTracker)
            .build();

    Object id = AutoMLApi.INSTANCE().getNodeService().getNodeConfigManager().add(mlNode);
    adapter.saveNodeId(id.toString());
  }

  private void startService(GrpcChannel channel) throws Exception {
    GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
    // nohup and the trailing & put the run script in the background, so the remote command returns
    // at once instead of waiting for the service.
    executor.executeCommand(
        "Apps" + File.separator + "DSML" + File.separator + "bin",
        List.of("sh", "-c", "nohup sh app_ctl.sh run > /dev/null 2>&1 &"));
  }

  private void stopService(GrpcChannel channel) throws Exception {
    GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
    executor.executeCommand(
        "Apps" + File.separator + "DSML" + File.separator + "bin",
        List.of("sh", "shutdown.sh"));
  }

   /**
    * Resolves DSML's absolute home by running pwd in Apps/DSML. The trim removes the trailing
    * newline from the command output.
    */
   private String getHomeDir(GrpcChannel channel) throws Exception {
    GRPCCommandExecutor executor = new GRPCCommandExecutor(channel);
    return executor
        .executeCommand("Apps" + File.separator + "DSML", List.of("pwd"))
        .get("output")
        .trim();
  }

  private boolean pingDSMLService(GrpcChannel channel) {
    // A timeout of -1 makes the elapsed-time check succeed after the first failure, so this
    // overload pings exactly once.
    return pingDSMLService(channel, -1);
  }

  private Map<String, String> getDSMLConfig(GrpcChannel channel) throws Exception {
      // Get the node id from the service settings entity
      Long mlNodeId = adapter.getNodeId();
      String host;
      try {
          // The host comes from the node record saved at registration, so this call fails before
          // REGISTER has run.
          host = ((MLNode) AutoMLApi.INSTANCE().getNodeService().getNodeConfigManager().get(mlNodeId).get()).getHost();
      } catch (Exception e) {
          LOGGER.log(Level.SEVERE, "Error fetching gRPC channel for pinging DSML service", e);
          throw new Exception("Error fetching DSML Config", e);
      }
      String port = readPropsFromRemoteFile(channel, CONF_DIR, "port.properties", "dsml.https.port");


      // Map.of rejects null values, so a missing port property raises a NullPointerException here.
      return Map.of("host", host, "port", port);
  }

  private boolean pingDSMLService(GrpcChannel channel, long timeoutMillis) {

    Map<String, String> dsmlConfig;
    try {
         dsmlConfig = getDSMLConfig(channel);
    } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Error fetching DSML Config", e);
        return false;
    }

    long startTime = System.currentTimeMillis();

    // Builds a fresh ping client each round from the same config. The loop returns true on the
    // first success and false when the timeout passes or the thread is interrupted.
    do {
      // Ping the DSML service
      DSMLPingService pingService =
          new DSMLPingService(dsmlConfig.get("host"), Integer.parseInt(dsmlConfig.get("port")));

      boolean pingSuccess = pingService.ping();
      if (pingSuccess) {
        return true;
      }

      // If no timeout is provided, we don't wait/loop.
      if (System.currentTimeMillis() - startTime >= timeoutMillis) {
        return false;
      }

      try {
        Thread.sleep(30000);
      } catch (InterruptedException e) {
        // Restores the interrupt flag before giving up, so the executor thread still sees the
        // interruption.
        Thread.currentThread().interrupt();
        return false;
      }
    } while ((System.currentTimeMillis() - startTime) < timeoutMillis);

    return false;
  }


}
