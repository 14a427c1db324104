/*
 * Plugs app-server behaviour into the generic node configuration action served at
 * /zaop/dist/appserver/config, by overriding its hooks for builders, license lookup, node
 * entities, JSON output, deployment, deletion and error mapping. Adding a node first switches on
 * the local DFS flag when there are no peers yet, then attaches child-role details, a gRPC entity
 * with a fresh access token and a zeroed grace-period tracker. Updating a node copies those three
 * entities from the stored node instead. Deployment builds a strategy from an ordered list of
 * migration tasks and a list of relative files to ship. Its validate step checks the remote build
 * number before delegating to the base checks.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.action.node;

import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPNodeConfigAction;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPNodeConfigContext;
import com.adventnet.zoho.db.onpremise.distributedserver.common.error.OPNodeErrorCodes;
import com.adventnet.zoho.db.onpremise.distributedserver.license.MultiAppLicenseManager;
import com.adventnet.zoho.db.onpremise.distributedserver.multiappserver.OPAppErrorCodes;
import com.adventnet.zoho.db.onpremise.distributedserver.util.PCCommonUtils;
import com.adventnet.zoho.db.onpremise.server.distributedserver.ZAOPDistributedServerUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcherUtil;
import com.zoho.onprem.agent.errorcode.AgentErrorCodes;
import com.zoho.onprem.agent.processor.remotefile.RemoteFileType;
import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.tasks.impl.BackupTaskContext;
import com.zoho.onprem.agent.tasks.impl.ConfFileTaskContext;
import com.zoho.onprem.agent.tasks.impl.EntityRegisterTaskContext;
import com.zoho.onprem.agent.tasks.impl.ExtractTaskContext;
import com.zoho.onprem.agent.tasks.impl.FileDMLTaskContext;
import com.zoho.onprem.agent.tasks.impl.JSONFileTaskContext;
import com.zoho.onprem.fw.cp.rdb.DBParams;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.PCDistributionConstants;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.core.components.general.config.entity.GrpcEntity;
import com.zoho.onprem.fw.pc.core.components.general.version.ServerVersionCompatibilityManager;
import com.zoho.onprem.fw.pc.core.components.license.LicenseManager;
import com.zoho.onprem.fw.pc.core.components.license.PCNodeGracePeriodTracker;
import com.zoho.onprem.fw.pc.core.components.multiapp.MultiAppConstants;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.ReplStatus;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeDetails;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.components.multiapp.controller.PCAppNodeController;
import com.zoho.onprem.fw.pc.core.components.multiapp.deployment.PCAppNodeAutoRegisterContext;
import com.zoho.onprem.fw.pc.core.components.multiapp.deployment.PCAppNodeDeployStrategy;
import com.zoho.onprem.fw.pc.core.components.multiapp.errorcode.AppErrorCodes;
import com.zoho.onprem.fw.pc.core.components.multiapp.grpc.AppGrpcChannelManager;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.ConfFileUpdater;
import com.zoho.onprem.fw.util.IPUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.servlet.annotation.WebServlet;

import org.apache.tika.utils.SystemUtils;
import org.json.JSONObject;

@WebServlet(value = "/zaop/dist/appserver/config")
public class AppServerConfigAction
        extends ZAOPNodeConfigAction<PCAppNode, PCAppNode.PCAppNodeBuilder<?, ?>, ZAOPNodeConfigContext> {

    private static final Logger LOGGER = Logger.getLogger(AppServerConfigAction.class.getName());

    @Override
    @Nonnull
    protected ServerType getServerType() {
        return ServerType.APPSERVER;
    }

    @Override
    @Nonnull
    protected PCAppNode.PCAppNodeBuilder<?, ?> createBuilder() {
        return PCAppNode.builder();
    }

    @Override
    @Nonnull
    protected ZAOPNodeConfigContext createRequestContext(ZDBRequest zdbRequest) {
        // The request is not read; each call returns a new, empty context.
        return new ZAOPNodeConfigContext();
    }

    @Override
    protected Optional<LicenseManager> getLicenseManager() {
        // Always wraps the multi-app license singleton, so the license branch in
        // addNodeSpecificDetailsToJson is the one taken unless a subclass overrides this.
        return Optional.of(MultiAppLicenseManager.getInstance());
    }

    @Override
    protected void addNodeSpecificEntities(ZDBRequest zdbRequest, PCAppNode.PCAppNodeBuilder<?, ?> builder) {
        // Local DFS is enabled before the builder is filled, and any checked failure from the
        // steps below surfaces as a RuntimeException.
        try {
            enablePCLocalDFS();

            // Nodes added through this action always get the CHILD role; the server id comes from
            // the optional "serverId" request parameter.
            PCAppNodeDetails pcAppNodeDetails = PCAppNodeDetails.builder().appRole(PCAppNodeDetails.AppRole.CHILD.getType()).serverID(zdbRequest.getOptionalLongParam("serverId")).build();
            builder.pcAppNodeDetails(pcAppNodeDetails);
            builder.grpcEntity(createGrpcEntity());
            builder.gracePeriodTracker(createGracePeriodTracker());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void enablePCLocalDFS() {
        // Runs only while the distribution has no peer nodes, so the flag and the two transfers
        // happen when the first extra node is added, not on later adds.
        if(PCAppDistribution.INSTANCE().getPeerNodes().isEmpty()){
            LOGGER.log(Level.INFO,"[PC] Going to enable PCLocalDFS");
            ConfFileUpdater.builder()
                    .filePath(PCUtil.getPCConfPath().resolve("pc_global.properties").toString())
                    .addProperty("enable.pc.local.dfs", "true")
                    .build().doUpdate();
            // Reload comes after the file write so the in-memory PC configuration reflects the new
            // flag before the sync sets are transferred.
            PCUtil.reload();
            ZAOPDistributedServerUtil.transferToSharedNode(FileSyncInfo.getDefaultFileSyncInfo("localdfsnonimgfiles"));
            ZAOPDistributedServerUtil.transferToSharedNode(FileSyncInfo.getDefaultFileSyncInfo("snapshots"));
        }
    }

    private GrpcEntity createGrpcEntity(){
        // Falls back to 5378 when deployment.grpc.port is not configured.
        int grpcPort = PCUtil.getConfig().getInt("deployment.grpc.port", 5378);
        // A new token is generated for each added node; updates keep the old token through
        // updateNodeSpecificEntities.
        String accessToken = PCUtil.generateAndGetEncryptedPassword();
        return GrpcEntity.builder().grpcPort(grpcPort).accessToken(accessToken).useInterceptor(true).build();
    }

    private PCNodeGracePeriodTracker createGracePeriodTracker() {
        // Start and expiry are both set to 0 as the initial values for a new node.
        return PCNodeGracePeriodTracker.builder()
                .gracePeriodStartDate(0L)
                .gracePeriodExpiryDate(0L)
                .build();
    }

    @Override
    protected void updateNodeSpecificEntities(ZDBRequest zdbRequest, PCAppNode oldNode, PCAppNode.PCAppNodeBuilder<?, ?> builder) {
        // Copying these from the stored node means an edit cannot change the role, server id, gRPC
        // token or grace-period state.
        builder.pcAppNodeDetails(oldNode.getPcAppNodeDetails());
        builder.grpcEntity(oldNode.getGrpcEntity());
        builder.gracePeriodTracker(oldNode.getGracePeriodTracker());
    }

    @Override
    protected void addNodeSpecificDetailsToJson(PCAppNode node, JSONObject respJson) {
        try {
            PCAppNodeDetails nodeDetails = node.getPcAppNodeDetails();
            // Role and install path come from the stored node details; the replication fields
            // depend on the role below.
            Integer appRole = nodeDetails.getAppRole();
            respJson.put("role", appRole);
            respJson.put("buildPath", nodeDetails.getInstallPath());

            // A parent reports SUCCESS stamped with the current time instead of a stored status. A
            // child reports its own stored status and update time, both formatted for the
            // request's locale.
            if (appRole == PCAppNodeDetails.AppRole.PARENT.getType()) {
                respJson.put("fileReplicationStatus", ReplStatus.SUCCESS.getStatus());
                respJson.put("fileReplicationStatusUpdatedTime", ZDBGeneralUtil.getDateTimeAsStringWithMonthI18n(System.currentTimeMillis(), getZDBRequest()));
            } else {
                respJson.put("fileReplicationStatus", nodeDetails.getReplStatus());
                respJson.put("fileReplicationStatusUpdatedTime", ZDBGeneralUtil.getDateTimeAsStringWithMonthI18n(node.getPcAppNodeDetails().getReplStatusUpdatedTime(), getZDBRequest()));
            }

            getLicenseManager().ifPresentOrElse(lm -> {
                try {
                    // inGracePeriod is the inverse of license activity for this node id, so a node
                    // with an inactive license reports true alongside its days until deletion.
                    respJson.put("inGracePeriod", !lm.isLicenseActive(node.getId()));
                    respJson.put("daysUntilDeletion", lm.daysUntilDeletion(node.getId()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, () -> respJson.put("inGracePeriod", new JSONObject()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Nonnull
    protected EntityManager<Long, PCAppNode> entityManager() {
        // Same node store that AppServerConfigActionAPI queries when unmapping deleted nodes.
        return PCAppNodeService.INSTANCE.getNodeConfigManager();
    }

    @Override
    protected DeployStrategy getDeployStrategy(PCAppNode node) {
        // The staging folder is under the PC conf path, while the archive path is relative and
        // matches the archive name and folder the extract task uses.
        Path tempFolderPath = PCUtil.getPCConfPath().resolve("MultiApp").resolve("PCAppMigration");
        Path zipFilePath = Paths.get("conf", "PC", "MultiApp", "Migration.7z");
        // getMigrationFileList is built twice, once for the backup task and once for the strategy;
        // both lists match because each reads the same optional certificate path.
        return new PCAppNodeDeployStrategy(node, getMigrationTasks(node), getMigrationFileList(), tempFolderPath, zipFilePath) {
            @Override
            public void validate() throws Exception {
                // Order matters: the deployment-allowed check runs before any remote call, then
                // the remote build info is read over the strategy's channel, and only then the
                // base validation runs.
                AppServerConfigAction.this.assertDeploymentAllowed(node);

                Path buildInfoRelativePath = Paths.get("conf", "build_info.properties");
                Properties remoteBuildInfo = AgentReqDispatcherUtil.getINSTANCE().getRemoteFileConfig(RemoteFileType.PROPERTIES, buildInfoRelativePath.toString(), getChannel());
                if (!ServerVersionCompatibilityManager.getInstance().isCompatible(ServerType.APPSERVER, remoteBuildInfo.getProperty("BUILDNUMBER"))) {
                    // handleNodeException maps this code to
                    // UNABLE_TO_DEPLOY_BUILD_VERSION_MISMATCH for the client.
                    throw AppErrorCodes.DEPLOYMENT_FAILED_AS_BUILD_VERSION_MISMATCH.getRuntimeError("Build number doesn't match");
                }

                super.validate();
            }
        };
    }

    /**
     * Paths in these tasks are relative to the target node's install. The returned list order is
     * the order given on the return line, which differs from the declaration order here. Any
     * failure is wrapped in a RuntimeException.
     */
    private List<TaskContext> getMigrationTasks(PCAppNode pcAppNode) {
        try {
            BackupTaskContext backupTaskContext = BackupTaskContext.builder()
                    .relativeFileList(getMigrationFileList())
                    .relativeBackupDir(MultiAppConstants.RELATIVE_BACKUP_DIR_PATH)
                    .build();

            ExtractTaskContext extractTaskContext = ExtractTaskContext.builder()
                    .archiveFileName("Migration.7z")
                    .archiveRelativeFilePath(Paths.get("conf", "PC", "MultiApp").toString())
                    .build();

            Map<String, String> dbUpdaterProps = new HashMap<>();
            // Resolves this server's local address as seen toward the new node's host, so the
            // target connects back to this machine's database.
            String machineIP = IPUtils.getLocalIpAddress(pcAppNode.getHost(), 10);
            DBParams dbParams = DBParams.getWithDefaultDS();
            String url = dbParams.getURL();
            String endpointPattern = "(jdbc:[a-zA-Z0-9]+://)[^/;?]+";
            String newEndpoint = machineIP + ":" + dbParams.getPort();
            url = url.replaceFirst(endpointPattern, "$1" + newEndpoint);
            // Keys are regex patterns for whole lines, so the existing url, username and password
            // lines are replaced by lines carrying this server's values.
            dbUpdaterProps.put("url=.*", "url=" + url);
            dbUpdaterProps.put("username=.*", "username=" + dbParams.getUsername());
            String password = dbParams.getPassword();
            // The password is written in the form returned by the persistence password provider's
            // getEncryptedPassword, not the plain value returned by getPassword.
            dbUpdaterProps.put("password=.*", "password=" + PersistenceUtil.getDBPasswordProvider().getEncryptedPassword(password));
            ConfFileTaskContext dbUpdateContext = ConfFileTaskContext.builder()
                    .filePath(Paths.get("conf", "database_params.conf").toString())
                    .searchAndReplaceList(dbUpdaterProps)
                    .build();

            Map<String, String> dbStartupProps = new HashMap<>();
            // Any line mentioning StartDBServer is replaced by a configuration entry with value
            // false.
            dbStartupProps.put(".*StartDBServer.*", "<configuration name=\"StartDBServer\" value=\"false\"/>");
            ConfFileTaskContext startDBUpdateContext = ConfFileTaskContext.builder()
                    .filePath(Paths.get("conf", "Persistence", "persistence-configurations.xml").toString())
                    .searchAndReplaceList(dbStartupProps)
                    .build();

            Map<String, String> taskEngineDisablerProps = new HashMap<>();
            // This replacement only has an effect if the target file contains exactly this line
            // with -Dignore.scheduler=false.
            taskEngineDisablerProps.put("wrapper.java.additional.22=-Dignore.scheduler=false", "wrapper.java.additional.22=-Dignore.scheduler=true");
            // The wrapper file name is chosen by the operating system of this server, not that of
            // the target node.
            ConfFileTaskContext taskEngineDisableContext = ConfFileTaskContext.builder()
                    .filePath(Paths.get("conf", SystemUtils.IS_OS_WINDOWS ? "wrapper.conf" : "wrapper_linux.conf").toString())
                    .searchAndReplaceList(taskEngineDisablerProps)
                    .build();

            // The node entity is written to the serialized path supplied by the auto-register
            // context.
            EntityRegisterTaskContext entityRegisterTaskContext = EntityRegisterTaskContext.builder()
                    .entity(pcAppNode)
                    .serializedFileRelativePath(PCAppNodeAutoRegisterContext.getInstance().getSerializedFileRelativePath().toString()).build();

            // Unlike the search-and-replace tasks, addOrUpdateList sets the key whether or not the
            // target file already has it.
            ConfFileTaskContext enablePCDfsTask = ConfFileTaskContext.builder()
                    .filePath(Paths.get("conf", "PC", "pc_global.properties").toString())
                    .addOrUpdateList(Map.of("enable.pc.local.dfs", "true"))
                    .build();

            //Delete the rocksdb data directory on the new appserver node
            FileDMLTaskContext rocksDBDeleteContext = FileDMLTaskContext.builder()
                    .relativeDeleteList(Arrays.asList(Paths.get("rocksdb", "data").toString()))
                    .build();

            // Path-style keys address nested fields of distribution.json, and all values are given
            // as strings, including the booleans and node_role "2".
            Map<String, String> distributionConfigMap = new HashMap<>();
            distributionConfigMap.put("/node/deployment/is_distributed", "true");
            distributionConfigMap.put("/node/is_cache_node", "false");
            distributionConfigMap.put("/node/node_role", "2");
            distributionConfigMap.put("/node/server_type_id", String.valueOf(ServerType.APPSERVER.getServerId()));
            distributionConfigMap.put("/node/node_id", PCDistributionConstants.DEFAULT_NODE_ID.toString());
            distributionConfigMap.put("/node/deployment/is_primary_app", String.valueOf(false));

            JSONFileTaskContext jsonFileTaskContext = JSONFileTaskContext.builder()
                    .relativeFilePath(Paths.get("conf", "PC", "distribution.json").toString())
                    .updateMap(distributionConfigMap).build();

            // The backup runs first so the files are saved before extraction overwrites them. The
            // rocksdb deletion comes before the distribution.json update, and the DFS flag is set
            // last.
            return Arrays.asList(backupTaskContext, extractTaskContext, dbUpdateContext, startDBUpdateContext, taskEngineDisableContext, entityRegisterTaskContext, rocksDBDeleteContext, jsonFileTaskContext,enablePCDfsTask);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private List<String> getMigrationFileList() {
        // The SSL root certificate entries, when present, come first in the list.
        List<String> filesToAdd = new ArrayList<>();
        addSslRootCertIfPresent(filesToAdd);

        filesToAdd.add("masterIV");
        filesToAdd.add("masterKey");

        filesToAdd.add(Paths.get("conf", "install.txt").toString());
        filesToAdd.add(Paths.get("conf", "domain", "zadomain.properties").toString());
        filesToAdd.add("conf" + File.separator + "customer-config.xml");
        filesToAdd.add("conf" + File.separator + "database_params.conf");
        filesToAdd.add("conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml");
        filesToAdd.add("conf" + File.separator + "licDetails.txt");

        filesToAdd.add("ColDB" + File.separator + "masterIV");
        filesToAdd.add("ColDB" + File.separator + "masterKey");

        filesToAdd.add("lib" + File.separator + "AdventNetLicense.xml");
        filesToAdd.add("lib" + File.separator + "RegisteredLicense.xml");
        filesToAdd.add("lib" + File.separator + "product.dat");
        filesToAdd.add("lib" + File.separator + "petinfo.dat");

        // This entry is a whole images directory rather than a single file.
        filesToAdd.add(Paths.get("webapps", "ROOT", "v3_zr", "themes", "common", "images").toString());
        filesToAdd.add(Paths.get("webapps", "iam", "images", "zlogo.png").toString());

        return filesToAdd;
    }

    private void addSslRootCertIfPresent(List<String> filesToAdd) {
        PCCommonUtils.getSslCertFilePathIfPresent().ifPresent(certPath -> {
            // The certificate is shipped twice, under ColDB and at its own relative path.
            filesToAdd.add(Path.of("ColDB", certPath).toString());
            filesToAdd.add(certPath);
        });
    }

    @Nonnull
    protected EntityDeletionHandler<Long, PCAppNode> getEntityDeletionHandler() {
        return new EntityDeletionHandler.DefaultHandler<Long, PCAppNode>() {
            public void beforeDelete(ThrowableSupplier<Collection<PCAppNode>> throwableSupplier) throws Exception {
                // Only the first node of the supplied collection is stopped, and an empty
                // collection makes get() throw NoSuchElementException.
                Long nodeId = throwableSupplier.get().stream().findFirst().get().getId();
                // The node is stopped through the gRPC channel registered for its id before the
                // entity is removed.
                CodeBlockExecutor.executeSilently(() -> PCAppNodeController.getInstance().stopNode(AppGrpcChannelManager.getInstance().get(nodeId)));
            }

            public void onFail(Exception exception) throws Exception {
                // Rethrowing hands deletion failures back to the caller unchanged.
                throw exception;
            }
        };
    }

    @Override
    protected void handleNodeException(ZDBRequest req, Exception exception) {
        // For framework exceptions, each line pairs a framework error code with the code reported
        // to the client when it matches the exception's code.
        PCCommonUtils.handleIfEFWException(exception, efwException -> {
            PCCommonUtils.checkAndThrowZDB(exception, efwException.getErrorCode(), AgentErrorCodes.DEPLOYMENT_GRPC_NOT_REACHABLE, OPAppErrorCodes.GRPC_SERVER_NOT_REACHABLE);
            PCCommonUtils.checkAndThrowZDB(exception, efwException.getErrorCode(), AppErrorCodes.PRIMARY_APP_CANT_BE_DELETED, OPAppErrorCodes.DEFAULT_APP_SERVER_CANT_BE_DELETED);
            PCCommonUtils.checkAndThrowZDB(exception, efwException.getErrorCode(), AppErrorCodes.PRIMARY_APP_ALREADY_EXIST, OPAppErrorCodes.DEFAULT_APP_SERVER_ALREADY_EXIST);
            PCCommonUtils.checkAndThrowZDB(exception, efwException.getErrorCode(), PCCommonErrorCodes.UNABLE_TO_DEPLOY_A_DELETED_NODE, OPAppErrorCodes.UNABLE_TO_DEPLOY_A_DELETED_APP_SERVER_NODE);
            PCCommonUtils.checkAndThrowZDB(exception, efwException.getErrorCode(), AppErrorCodes.DEPLOYMENT_FAILED_AS_BUILD_VERSION_MISMATCH, OPAppErrorCodes.UNABLE_TO_DEPLOY_BUILD_VERSION_MISMATCH);
            PCCommonUtils.checkAndThrowZDB(exception, efwException.getErrorCode(), PCCommonErrorCodes.LICENSE_VIOLATED, OPNodeErrorCodes.DEPLOYMENT_FAILED_DUE_TO_LICENSE_VIOLATION);
        });
    }
}
