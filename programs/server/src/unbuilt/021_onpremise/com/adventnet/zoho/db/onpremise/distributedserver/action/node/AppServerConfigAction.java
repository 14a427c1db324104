/*
 * Exposes the HTTP endpoint that adds, edits, lists, deploys and deletes app server nodes by
 * filling in the node-specific hooks of the generic node config action. On add, a new child node
 * gets its details, a gRPC entity with a fresh access token and an empty grace period tracker; on
 * update, those three entities are copied unchanged from the stored node. Deployment returns a
 * strategy whose validate checks the target's build number before the base checks run. The
 * strategy then ships the files listed by getMigrationFileList and runs the ordered task list from
 * getMigrationTasks on the target. Framework errors from node operations are translated into
 * app-server error codes in handleNodeException.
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
import com.zoho.onprem.fw.pc.core.components.multiapp.utils.CommonUtils;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderElectionAPI;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.ConfFileUpdater;
import com.zoho.onprem.fw.util.DBInfo;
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

/**
 * An action for managing configuration of AppServer nodes.
 * <p>
 * This action is responsible for interacting with node configuration entities
 * over HTTP.
 *
 * @see ZAOPNodeConfigAction
 */
@WebServlet("/zaop/dist/appserver/config")
public class AppServerConfigAction extends ZAOPNodeConfigAction<PCAppNode, PCAppNode.PCAppNodeBuilder<?, ?>, ZAOPNodeConfigContext> {

	/**
	 * Used only when the local DFS flag is switched on.
	 */
	private static final Logger LOGGER = Logger.getLogger(AppServerConfigAction.class.getName());

	@Nonnull
	@Override
	protected ServerType getServerType() {
		return ServerType.APPSERVER;
	}

	@Nonnull
	@Override
	protected PCAppNode.PCAppNodeBuilder<?, ?> createBuilder() {
		return PCAppNode.builder();
	}

	@Nonnull
	@Override
	protected ZAOPNodeConfigContext createRequestContext(ZDBRequest zdbRequest) {
		// The request is not read; each request gets a fresh, empty context.
		return new ZAOPNodeConfigContext();
	}

	@Override
	protected Optional<LicenseManager> getLicenseManager() {
		// Always present, so addNodeSpecificDetailsToJson always reports license fields from the
		// multi-app license manager.
		return Optional.of(MultiAppLicenseManager.getInstance());
	}

	/**
	 * Builds the extra entities for a newly added node: child-role details, a gRPC entity and a
	 * grace period tracker. Checked exceptions from any step are rethrown as RuntimeException.
	 */
	@Override
	protected void addNodeSpecificEntities(ZDBRequest zdbRequest, PCAppNode.PCAppNodeBuilder<?, ?> builder) {
		try {
			// Runs before the details are built, so the flag is written and the configuration
			// reloaded first.
			enablePCLocalDFS();
			PCAppNodeDetails pcAppNodeDetails = PCAppNodeDetails.builder()
					.appRole(PCAppNodeDetails.AppRole.CHILD.getType())
					.serverID(zdbRequest.getOptionalLongParam("serverId"))
					.leaderPriority(LeaderElectionAPI.getINSTANCE().getNextNodePriority())
					.build();
			builder.pcAppNodeDetails(pcAppNodeDetails);
			builder.grpcEntity(createGrpcEntity());
			builder.gracePeriodTracker(createGracePeriodTracker());

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Acts only when the distribution has no peer nodes yet. In that case it sets
	 * enable.pc.local.dfs=true in pc_global.properties under the PC conf path.
	 */
	private void enablePCLocalDFS() {
		if (PCAppDistribution.INSTANCE().getPeerNodes().isEmpty()) {
			LOGGER.log(Level.INFO, "[PC][FILESYNC] Going to enable PCLocalDFS");
			ConfFileUpdater.builder()
					.filePath(PCUtil.getPCConfPath().resolve("pc_global.properties").toString())
					.addProperty("enable.pc.local.dfs", "true")
					.build()
					.doUpdate();
			// Reload so later reads through PCUtil.getConfig see the property just written.
			PCUtil.reload();
		}
	}

	/**
	 * The port comes from deployment.grpc.port, defaulting to 5378. A new encrypted password is
	 * generated as the access token each time a node is added, and the interceptor is always on.
	 */
	private GrpcEntity createGrpcEntity() {
		return GrpcEntity.builder()
				.grpcPort(PCUtil.getConfig().getInt("deployment.grpc.port", 5378))
				.accessToken(PCUtil.generateAndGetEncryptedPassword())
				.useInterceptor(true)
				.build();
	}

	/**
	 * Start and expiry are both 0.
	 */
	private PCNodeGracePeriodTracker createGracePeriodTracker() {
		return PCNodeGracePeriodTracker.builder()
				.gracePeriodStartDate(0L)
				.gracePeriodExpiryDate(0L)
				.build();
	}
	/**
	 * Copies details, gRPC entity and tracker from the stored node. An edit therefore never
	 * changes role, leader priority, server id or the gRPC access token.
	 */
	@Override
	protected void updateNodeSpecificEntities(ZDBRequest zdbRequest, PCAppNode oldNode, PCAppNode.PCAppNodeBuilder<?, ?> builder) {
		builder.pcAppNodeDetails(oldNode.getPcAppNodeDetails());
		builder.grpcEntity(oldNode.getGrpcEntity());
		builder.gracePeriodTracker(oldNode.getGracePeriodTracker());

	}

	/**
	 * Parent nodes always report SUCCESS replication with time "Not Applicable". Other nodes
	 * report their stored status, with a localized time or "N/A" when no time is stored.
	 */
	@Override
	protected void addNodeSpecificDetailsToJson(PCAppNode node, JSONObject respJson) {
		try {
			PCAppNodeDetails nodeDetails = node.getPcAppNodeDetails();
			Integer appRole = nodeDetails.getAppRole();

			if (appRole == PCAppNodeDetails.AppRole.PARENT.getType()) {
				respJson.put("fileReplicationStatus", ReplStatus.SUCCESS.getStatus());
				respJson.put("fileReplicationStatusUpdatedTime", "Not Applicable");

			} else {
				respJson.put("fileReplicationStatus", nodeDetails.getReplStatus());
				respJson.put("fileReplicationStatusUpdatedTime",
						node.getPcAppNodeDetails().getReplStatusUpdatedTime() == null ? "N/A":ZDBGeneralUtil.getDateTimeAsStringWithMonthI18n(node.getPcAppNodeDetails().getReplStatusUpdatedTime(),
								getZDBRequest()));
			}
			respJson.put("nodeType", appRole);
			respJson.put("role", appRole);
			// True only when the priority is exactly 2; for example priority 2 gives true and
			// priority 3 gives false.
			respJson.put("preferredLeader", nodeDetails.getLeaderPriority() == 2);
			respJson.put("leaderPriority", nodeDetails.getLeaderPriority());
			respJson.put("buildPath", nodeDetails.getInstallPath());
			respJson.put("leaderPriority", nodeDetails.getLeaderPriority());
			getLicenseManager().ifPresentOrElse(
					lm -> {
						try {
							// inGracePeriod is true when isLicenseActive returns false for this
							// node id.
							respJson.put("inGracePeriod", lm.isLicenseActive(node.getId()).equals(false));
							respJson.put("daysUntilDeletion", lm.daysUntilDeletion(node.getId()));
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					},
					() -> respJson.put("inGracePeriod", new JSONObject())
			);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}


	}
	@Nonnull
	@Override
	protected EntityManager<Long, PCAppNode> entityManager() {
		// Source of the stored nodes that the base action reads and writes.
		return PCAppNodeService.INSTANCE.getNodeConfigManager();
	}

	@Override
	protected DeployStrategy getDeployStrategy(PCAppNode node) {
		// The archive path must match the directory and file name given to ExtractTaskContext in
		// getMigrationTasks (conf/PC/MultiApp and Migration.7z), or extraction would look
		// elsewhere.
		Path migrationDir = PCUtil.getPCConfPath().resolve("MultiApp").resolve("PCAppMigration");
		Path archiveFile = Paths.get("conf", "PC", "MultiApp", "Migration.7z");
		return new PCAppNodeDeployStrategy(node, getMigrationTasks(node), getMigrationFileList(), migrationDir, archiveFile) {
			// Order of checks: deployment permission, then the remote build number, then the base
			// validation. A mismatch raises DEPLOYMENT_FAILED_AS_BUILD_VERSION_MISMATCH, which
			// handleNodeException reports as UNABLE_TO_DEPLOY_BUILD_VERSION_MISMATCH.
			@Override
			public void validate() throws Exception {
				AppServerConfigAction.this.assertDeploymentAllowed(node);
				Path buildInfoRelativePath = Paths.get("conf", "build_info.properties"); // No I18N
				// Reads conf/build_info.properties from the target install through the agent over
				// the strategy's channel.
				Properties remoteBuildInfo = AgentReqDispatcherUtil.getINSTANCE().getRemoteFileConfig(RemoteFileType.PROPERTIES, buildInfoRelativePath.toString(), getChannel());

				if (!ServerVersionCompatibilityManager.getInstance().isCompatible(ServerType.APPSERVER, remoteBuildInfo.getProperty("BUILDNUMBER"))) {
					throw AppErrorCodes.DEPLOYMENT_FAILED_AS_BUILD_VERSION_MISMATCH.getRuntimeError("Build number doesn't match");
				}
				super.validate();
			}
		};
	}

	/**
	 * Builds the tasks the agent runs on the target, in the order of the returned list. Any
	 * exception while preparing them is rethrown as RuntimeException.
	 */
	private List<TaskContext> getMigrationTasks(PCAppNode pcAppNode) {
		try {
			BackupTaskContext backupTaskContext = BackupTaskContext.builder()
					.relativeFileList(getMigrationFileList())
					.relativeBackupDir(MultiAppConstants.RELATIVE_BACKUP_DIR_PATH)
					.build();

			ExtractTaskContext extractTaskContext = ExtractTaskContext.builder()
					.archiveFileName("Migration.7z") // No i18N
					.archiveRelativeFilePath(Paths.get("conf", "PC", "MultiApp").toString()) // No I18N
					.build();
			Map<String, String> dbUpdaterProps = new HashMap<>();

			// With a bundled DB, the DB host is this machine's local IP address as seen for the
			// node's host. Otherwise it is the configured DB host.
			String machineIP = CommonUtils.isBundledDB() ? IPUtils.getLocalIpAddress(pcAppNode.getHost(),10) : DBInfo.getInstance().getDBHost();
			DBParams dbParams = DBParams.getWithDefaultDS();
			String url = dbParams.getURL();
			String endpointPattern = "(jdbc:[a-zA-Z0-9]+://)[^/;?]+";
			String newEndpoint = machineIP + ":" + dbParams.getPort();
			url = url.replaceFirst(endpointPattern, "$1" + newEndpoint);
			// Keys are line patterns and values the replacement lines, so the target's url,
			// username and password lines are rewritten.
			dbUpdaterProps.put("url=.*", "url=" + url);
			dbUpdaterProps.put("username=.*", "username=" + dbParams.getUsername());
			String password = dbParams.getPassword();
			// The password is written encrypted by the persistence password provider, never in
			// plain form.
			dbUpdaterProps.put("password=.*", "password=" + PersistenceUtil.getDBPasswordProvider().getEncryptedPassword(password));
			ConfFileTaskContext dbUpdateContext = ConfFileTaskContext.builder()
					.filePath(Paths.get("conf", "database_params.conf").toString()) // No I18N
					.searchAndReplaceList(dbUpdaterProps)
					.build();

			Map<String, String> dbStartupProps = new HashMap<>();
			// Any line mentioning StartDBServer becomes a configuration entry with value false.
			dbStartupProps.put(".*StartDBServer.*", "<configuration name=\"StartDBServer\" value=\"false\"/>");

			ConfFileTaskContext startDBUpdateContext = ConfFileTaskContext.builder()
					.filePath(Paths.get("conf", "Persistence", "persistence-configurations.xml").toString()) // No I18N
					.searchAndReplaceList(dbStartupProps)
					.build();

			Map<String, String> taskEngineDisablerProps = new HashMap<>();
			// Matches only the exact entry with index 22 set to false. The wrapper file is
			// wrapper.conf on Windows and wrapper_linux.conf elsewhere.
			taskEngineDisablerProps.put("wrapper.java.additional.22=-Dignore.scheduler=false", "wrapper.java.additional.22=-Dignore.scheduler=true"); // No I18N
			ConfFileTaskContext taskEngineDisableContext = ConfFileTaskContext.builder()
					.filePath(Paths.get("conf", SystemUtils.IS_OS_WINDOWS ? "wrapper.conf" : "wrapper_linux.conf").toString()) // No I18N
					.searchAndReplaceList(taskEngineDisablerProps)
					.build();

			// Serializes this node entity to the auto-register file path on the target.
			EntityRegisterTaskContext entityRegisterTaskContext = EntityRegisterTaskContext.builder()
					.entity(pcAppNode)
					.serializedFileRelativePath(PCAppNodeAutoRegisterContext.getInstance().getSerializedFileRelativePath().toString())
					.build();

			// Sets on the target the same local DFS flag that enablePCLocalDFS sets on this
			// server.
			ConfFileTaskContext enablePCDfsTask = ConfFileTaskContext.builder()
					.filePath(Paths.get("conf", "PC", "pc_global.properties").toString()) // No I18N
					.addOrUpdateList(Map.of("enable.pc.local.dfs", "true"))
					.build();

			// Deletes rocksdb/data relative to the target install.
			FileDMLTaskContext rocksDBDeleteContext = FileDMLTaskContext.builder()
					.relativeDeleteList(Arrays.asList(Paths.get("rocksdb", "data").toString()))
					.build();

			// JSON pointer paths into conf/PC/distribution.json. They mark the target as
			// distributed, non-cache, non-primary and of the app server type, with the default
			// node id.
			Map<String, String> distributionConfigMap = new HashMap<>();
			distributionConfigMap.put("/node/deployment/is_distributed", "true"); // No I18N
			distributionConfigMap.put("/node/is_cache_node", "false");
			distributionConfigMap.put("/node/node_role", "2");
			distributionConfigMap.put("/node/server_type_id", String.valueOf(ServerType.APPSERVER.getServerId()));
			distributionConfigMap.put("/node/node_id", PCDistributionConstants.DEFAULT_NODE_ID.toString());
			distributionConfigMap.put("/node/deployment/is_primary_app", String.valueOf(false)); // No I18N
			JSONFileTaskContext jsonFileTaskContext = JSONFileTaskContext.builder()
					.relativeFilePath(Paths.get("conf", "PC", "distribution.json").toString()) // No I18N
					.updateMap(distributionConfigMap)
					.build();

			// Backup runs first and uses the same file list that the strategy ships, so the
			// target's copies of those files are saved before the archive is extracted. The DFS
			// flag is updated last.
			return Arrays.asList(backupTaskContext, extractTaskContext, dbUpdateContext, startDBUpdateContext, taskEngineDisableContext, entityRegisterTaskContext, rocksDBDeleteContext, jsonFileTaskContext, enablePCDfsTask);

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns a new list on each call; it is called once for the strategy and once for the backup
	 * task. The paths are relative to the install root and use the platform separator whether
	 * built with Paths.get or File.separator. Certificate paths, if present, come first.
	 */
	private List<String> getMigrationFileList() {
		List<String> filesToAdd = new ArrayList<>();
		addSslRootCertIfPresent(filesToAdd);
		filesToAdd.add("masterIV"); // No i18N
		filesToAdd.add("masterKey"); // No i18N
		filesToAdd.add(Paths.get("conf", "install.txt").toString()); // No i18N
		filesToAdd.add(Paths.get("conf", "domain", "zadomain.properties").toString()); // No i18N
		filesToAdd.add("conf" + File.separator + "customer-config.xml"); // No i18N
		filesToAdd.add("conf" + File.separator + "database_params.conf"); // No i18N
		filesToAdd.add("conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml"); // No i18N
		filesToAdd.add("conf" + File.separator + "licDetails.txt"); // No i18N
		filesToAdd.add("ColDB" + File.separator + "masterIV"); // No i18N
		filesToAdd.add("ColDB" + File.separator + "masterKey"); // No i18N
		filesToAdd.add("ColDB" + File.separator + "conf" + File.separator + "configuration.properties"); // No i18N
		filesToAdd.add("ColDB" + File.separator + "conf" + File.separator + "PC" + File.separator + "distribution.json"); // No i18N
		filesToAdd.add("lib" + File.separator + "AdventNetLicense.xml"); // No i18N
		filesToAdd.add("lib" + File.separator + "RegisteredLicense.xml"); // No i18N
		filesToAdd.add("lib" + File.separator + "product.dat"); // No i18N
		filesToAdd.add("lib" + File.separator + "petinfo.dat"); // No i18N
		filesToAdd.add(Paths.get("webapps", "ROOT", "v3_zr", "themes", "common", "images").toString());
		filesToAdd.add(Paths.get("webapps", "iam", "images", "zlogo.png").toString());
		return filesToAdd;
	}

	/**
	 * When a certificate path exists it is added twice, once under ColDB and once as given.
	 */
	private void addSslRootCertIfPresent(List<String> filesToAdd) {
		PCCommonUtils.getSslCertFilePathIfPresent().ifPresent(certPath -> {
			filesToAdd.add(Path.of("ColDB", certPath).toString()); // No i18N
			filesToAdd.add(certPath);
		});
	}

	@Nonnull
	@Override
	protected EntityDeletionHandler<Long, PCAppNode> getEntityDeletionHandler() {
		return new EntityDeletionHandler.DefaultHandler<>() {

			@Override
			public void beforeDelete(ThrowableSupplier<Collection<PCAppNode>> throwableSupplier) throws Exception {
				// Takes the first node of the supplied collection. An empty collection makes
				// findFirst().get() throw NoSuchElementException before any stop is attempted.
				Long nodeId = throwableSupplier.get().stream().findFirst().get().getId();
				// Stops the node through its gRPC channel from AppGrpcChannelManager before its
				// record is removed.
				CodeBlockExecutor.executeSilently(() -> PCAppNodeController.getInstance().stopNode(AppGrpcChannelManager.getInstance().get(nodeId)));
			}

			@Override
			public void onFail(Exception exception) throws Exception {
				// Rethrows the exception, so a failed deletion reaches the caller and then
				// handleNodeException.
				throw exception;
			}
		};
	}

	@Override
	protected void handleNodeException(ZDBRequest req, Exception exception) {
		// Each line pairs a framework error code with the code reported for app servers. The pairs
		// cover unreachable gRPC, primary app delete or duplicate, deploying a deleted node, build
		// mismatch, license violation and machine/DB time mismatch.
		PCCommonUtils.handleIfEFWException(exception, efwException -> {
			PCCommonUtils.checkAndThrowZDB(exception, efwException.getErrorCode(), AgentErrorCodes.DEPLOYMENT_GRPC_NOT_REACHABLE, OPAppErrorCodes.GRPC_SERVER_NOT_REACHABLE);
			PCCommonUtils.checkAndThrowZDB(exception, efwException.getErrorCode(), AppErrorCodes.PRIMARY_APP_CANT_BE_DELETED, OPAppErrorCodes.DEFAULT_APP_SERVER_CANT_BE_DELETED);
			PCCommonUtils.checkAndThrowZDB(exception, efwException.getErrorCode(), AppErrorCodes.PRIMARY_APP_ALREADY_EXIST, OPAppErrorCodes.DEFAULT_APP_SERVER_ALREADY_EXIST);
			PCCommonUtils.checkAndThrowZDB(exception, efwException.getErrorCode(), PCCommonErrorCodes.UNABLE_TO_DEPLOY_A_DELETED_NODE, OPAppErrorCodes.UNABLE_TO_DEPLOY_A_DELETED_APP_SERVER_NODE);
			PCCommonUtils.checkAndThrowZDB(exception, efwException.getErrorCode(), AppErrorCodes.DEPLOYMENT_FAILED_AS_BUILD_VERSION_MISMATCH, OPAppErrorCodes.UNABLE_TO_DEPLOY_BUILD_VERSION_MISMATCH);
			PCCommonUtils.checkAndThrowZDB(exception, efwException.getErrorCode(), PCCommonErrorCodes.LICENSE_VIOLATED, OPNodeErrorCodes.DEPLOYMENT_FAILED_DUE_TO_LICENSE_VIOLATION);
			PCCommonUtils.checkAndThrowZDB(exception, efwException.getErrorCode(), PCCommonErrorCodes.SYSTEM_MACHINE_TIME_DOES_NOT_MATCH_WITH_DB_TIME, OPNodeErrorCodes.DEPLOYMENT_FAILED_DUE_TO_SYSTEM_TIME_MISMATCH);
		});
	}

}
