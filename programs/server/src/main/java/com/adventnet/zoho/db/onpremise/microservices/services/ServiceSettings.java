/*
 * Stores and reads back the lifecycle record of one named microservice in the add-on settings
 * store: state and step, download flag, deployment progress, gRPC endpoint, auth token, node id
 * and install path. Each key comes from a MicroServiceConfigKeys function applied to serviceName,
 * so instances with the same name share entries and different names stay apart. Write methods pass
 * on the boolean from addSetting, and most read methods use optional getters that supply a default
 * when a key is absent.
 */
package com.adventnet.zoho.db.onpremise.microservices.services;

import com.adventnet.zoho.db.onpremise.microservices.MicroServiceConfigKeys;
import com.adventnet.zoho.db.onpremise.microservices.ServiceSettingsAdapter;
import com.adventnet.zoho.db.onpremise.microservices.enums.DeploymentStage;
import com.adventnet.zoho.db.onpremise.settings.SettingsManager;
import com.adventnet.zoho.db.onpremise.settings.addon.AddOnSettingsManager;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;

import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceSettings implements ServiceSettingsAdapter {
    private final String serviceName;

    private final AddOnSettingsManager addOnSettingsManager;

    private static final Logger LOGGER = Logger.getLogger(ServiceSettings.class.getName());

    public ServiceSettings(String serviceName) {
        this.serviceName = serviceName;
        // The settings manager is fetched once here and reused by every call, so all reads and
        // writes of this instance go through the same store.
        this.addOnSettingsManager = SettingsManager.getAddOnSettingsManager();
    }

    @Override
    public String getCurrentState() {
        return addOnSettingsManager.getStringValue(MicroServiceConfigKeys.CURRENT_STATE(serviceName));
    }

    @Override
    public String getCurrentStep() {
        return addOnSettingsManager.getStringValue(MicroServiceConfigKeys.CURRENT_STEP(serviceName));
    }

    @Override
    public boolean updateStep(String step) {
        return addOnSettingsManager.addSetting(MicroServiceConfigKeys.CURRENT_STEP(serviceName), step);
    }

    @Override
    public boolean updateState(String state) {
        return addOnSettingsManager.addSetting(MicroServiceConfigKeys.CURRENT_STATE(serviceName), state);
    }

    @Override
    public boolean updateStepAndState (String step, String state) {
        // State is written first and the && short-circuits, so if the state write reports false
        // the step is not written at all.
        return this.updateState(state) && this.updateStep(step);
    }

    @Override
    public boolean saveGrpcConfig(Long host, int port) {
        // The host argument is a server id, not a hostname; getGrpcConfig later reads it back as a
        // long and resolves it to a host.
        boolean hotsSaved = addOnSettingsManager.addSetting(MicroServiceConfigKeys.GRPC_SERVER_ID(serviceName), String.valueOf(host));
        boolean portSaved = addOnSettingsManager.addSetting(MicroServiceConfigKeys.GRPC_PORT(serviceName), String.valueOf(port));
        // Both writes run before their results are combined, so a failed server id write still
        // leaves the port saved.
        return hotsSaved && portSaved;
    }

    @Override
    public void setDownloadAsCompleted(boolean isDownloaded) {
        // The boolean from addSetting is dropped, so callers get no signal whether the flag was
        // stored.
        addOnSettingsManager.addSetting(MicroServiceConfigKeys.DOWNLOAD_STATUS(serviceName), String.valueOf(isDownloaded));
    }

    @Override
    public boolean getDownloadStatus() {
        // A service with no stored flag counts as not downloaded.
        return addOnSettingsManager.optBooleanValue(MicroServiceConfigKeys.DOWNLOAD_STATUS(serviceName), Boolean.FALSE);
    }

    @Override
    public Map<String, Object> getGrpcConfig() {
        String host = "";
        String machineName = "";
        // These defaults are what the caller receives if no server matches or the lookup throws.
        Long serverId = -1L;
        try {
            serverId = addOnSettingsManager.optLongValue(MicroServiceConfigKeys.GRPC_SERVER_ID(serviceName), -1L);
            // When no id was saved, the lookup runs with -1; an empty Optional leaves host and
            // machine name empty.
            Optional<ServerEntity> serverEntityOptional = PCServerAPI.getINSTANCE().getServerManager().get(serverId);
            if (serverEntityOptional.isPresent()) {
                ServerEntity serverEntity = serverEntityOptional.get();
                host = serverEntity.getHost();
                machineName = serverEntity.getServerName();
            }
        } catch (Exception e) {
            // Failures are logged rather than rethrown, and serverId keeps whatever value was read
            // before the exception.
            LOGGER.log(Level.SEVERE, "Error fetching gRPC config due to exception: ", e);
        }

        // Map.of yields an immutable map; the port is read separately and defaults to 5360 when
        // none was stored.
        return Map.of(
                "host", host,
                "machineName", machineName,
                "serverId", serverId,
                "port", addOnSettingsManager.optIntValue(MicroServiceConfigKeys.GRPC_PORT(serviceName), Integer.valueOf(5360))
        );
    }

    @Override
    public boolean saveDeploymentProgress(String step, String message) {
        boolean stepSaved = addOnSettingsManager.addSetting(MicroServiceConfigKeys.DEPLOYMENT_STEP(serviceName), step);
        boolean messageSaved = addOnSettingsManager.addSetting(MicroServiceConfigKeys.DEPLOYMENT_MESSAGE(serviceName), message);
        return stepSaved && messageSaved;
    }

    @Override
    public String getDeploymentProgress() {
        // An unset deployment step reads as the NOT_STARTED stage name.
        return addOnSettingsManager.optStringValue(MicroServiceConfigKeys.DEPLOYMENT_STEP(serviceName), DeploymentStage.NOT_STARTED.toString());
    }

    @Override
    public String getDeploymentMessage() {
        return addOnSettingsManager.optStringValue(MicroServiceConfigKeys.DEPLOYMENT_MESSAGE(serviceName), null);
    }

    @Override
    public boolean setServiceAuthToken(String authToken) {
        return addOnSettingsManager.addSetting(MicroServiceConfigKeys.SERVICE_AUTH_TOKEN(serviceName), authToken);
    }

    @Override
    public String getServiceAuthToken() {
        return addOnSettingsManager.optStringValue(MicroServiceConfigKeys.SERVICE_AUTH_TOKEN(serviceName), null);
    }

    @Override
    public boolean saveNodeId(String nodeId){
        return addOnSettingsManager.addSetting(MicroServiceConfigKeys.SERVICE_NODE_ID(serviceName), nodeId);
    }

    @Override
    public Long getNodeId(){
        // The id is written as a string by saveNodeId but parsed as a long here, giving -1 when no
        // id is stored.
        return addOnSettingsManager.optLongValue(MicroServiceConfigKeys.SERVICE_NODE_ID(serviceName), -1L);
    }

    @Override
    public boolean setInstalledPath(String installedPath) {
        return addOnSettingsManager.addSetting(MicroServiceConfigKeys.INSTALLED_PATH(serviceName), installedPath);
    }

    @Override
    public String getInstalledPath() {
        return addOnSettingsManager.optStringValue(MicroServiceConfigKeys.INSTALLED_PATH(serviceName), null);
    }
}
