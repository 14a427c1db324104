/*
 * Handles create, update, read and delete of machine (server) records at /zaop/dist/machine/config
 * on top of ZAOPConfigAction. Request parameters are merged onto an existing or empty
 * ServerEntity. The hostName value is resolved so that both host name and IP come from the lookup.
 * Entities are rendered to JSON along with a count of the nodes configured on them. Custom update
 * and deletion handlers enforce the single-machine IP rules. validate rejects the unspecified
 * address, and handleException turns framework and lookup errors into machine error codes.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.machine.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPActionContext;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPConfigAction;
import com.adventnet.zoho.db.onpremise.distributedserver.common.error.OPNodeErrorCodes;
import com.adventnet.zoho.db.onpremise.distributedserver.common.node.ZAOPNodeAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.util.PCCommonUtils;
import com.zoho.onprem.fw.action.config.ConfigAction;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.errorcode.ErrorCode;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.pc.core.components.server.errorcode.ServerErrorCodes;
import com.zoho.onprem.fw.util.IPUtils;
import com.zoho.onprem.fw.util.factory.InstanceFactory;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.servlet.annotation.WebServlet;

import org.json.JSONObject;

/**
 * Entity execution for configuring a machine
 *
 * <ul>
 *   <li>If there is only one machine configured
 *       <ol>
 *          <li>It is prohibited to update the IP</li>
 *          <li>If the machine is deleted, support will be provided in the system to set the default IP</li>
 *       </ol>
 *   </li>
 * </ul>
 */
@WebServlet("/zaop/dist/machine/config")
public class MachineConfigAction extends ZAOPConfigAction<ServerEntity, ZAOPActionContext> {
    private static final String UNSPECIFIED_IP = "0.0.0.0";
    /**
     * Compared by exact string against the resolved IP in validate; only the unspecified address
     * is blocked.
     */
    private final Set<String> blockedIPs = Set.of(UNSPECIFIED_IP);

    @Override
    @Nonnull
    protected ZAOPActionContext createRequestContext(ZDBRequest zdbRequest) {
        // A fresh context is created for each request, so no state is shared between requests
        // through it.
        return new ZAOPActionContext();
    }

    @Nonnull
    protected EntityManager<Long, ServerEntity> entityManager() {
        return PCServerAPI.getINSTANCE().getServerManager();
    }

    @Nonnull
    @Override
    protected JSONObject convertAndGet(ServerEntity serverEntity) throws Exception {
        // activeStatus is sent as its numeric status code and nodes as the per-server-type counts
        // from getConfiguredNodes.
        return new JSONObject()
                .put("serverId", serverEntity.getId())
                .put("serverName", serverEntity.getServerName())
                .put("hostName", serverEntity.getHost())
                .put("serverIP", serverEntity.getIp())
                .put("osType", serverEntity.getOsType())
                .put("activeStatus", serverEntity.getActiveStatus().getStatusCode())
                .put("createdTime", serverEntity.getCreatedTime())
                .put("modifiedTime", serverEntity.getModifiedTime())
                .put("isEnabled", serverEntity.isEnabled())
                .put("nodes", getConfiguredNodes(serverEntity.getId()));
    }

    @Override
    @Nonnull
    protected ServerEntity applyNewValuesAndGet(ZDBRequest request, ServerEntity existingEntity) throws Exception {
        // Omitted parameters keep the stored values, because the existing entity supplies every
        // fallback.
        return createWithNewValues(request, existingEntity);
    }

    @Override
    @Nonnull
    protected ServerEntity convertAndGet(ZDBRequest request) throws Exception {
        // For a new machine the fallbacks come from an empty entity, so id stays null and
        // createdTime becomes the current time.
        ServerEntity dummy = ServerEntity.builder().build();
        return createWithNewValues(request, dummy);
    }

    private ServerEntity createWithNewValues(ZDBRequest request, ServerEntity existingEntity) throws UnknownHostException {
        // One timestamp is used for modifiedTime and, on create, for createdTime, so the two are
        // equal for a new machine.
        long currentTime = System.currentTimeMillis();
        // A null id marks a new machine and selects the new-machine defaults below.
        Long id = getOrDefault(existingEntity.getId(), null);
        Long createdTime = getOrDefault(existingEntity.getCreatedTime(), currentTime);
        Integer osType = request.getIntParam("osType", existingEntity.getOsType());
        // activeStatus and isEnabled fall back to the stored values on an update, and to
        // INACTIVE and true for a new machine.
        Integer activeStatus = request.getIntParam("activeStatus", id == null ? ActiveStatus.INACTIVE.getStatusCode() : existingEntity.getActiveStatus().getStatusCode());
        Boolean isEnabled = request.getBooleanParam("isEnabled", id == null ? Boolean.TRUE : existingEntity.isEnabled());
        String serverName = request.getParam("serverName", existingEntity.getServerName());
        String hostNameOrIP = request.getParam("hostName", existingEntity.getHost());
        // hostName may be a host name or an IP; an UnknownHostException from the lookup becomes
        // MACHINE_NOT_REACHABLE in handleException.
        IPUtils.NetworkAddress networkAddress = IPUtils.getIPAndHostName(hostNameOrIP);

        // A new entity is built instead of changing the existing one, so beforeUpdate can compare
        // the new IP with the stored one.
        return ServerEntity.builder().id(id).serverName(serverName)
                .hostname(networkAddress.getHostName())
                .ip(networkAddress.getIp())
                .osType(osType)
                .activeStatus(activeStatus)
                .createdTime(createdTime)
                .modifiedTime(currentTime)
                .enabled(isEnabled)
                .build();
    }

    @Nonnull
    protected EntityUpdateHandler<Long, ServerEntity> getEntityUpdateHandler() {
        return new EntityUpdateHandler.DefaultHandler<>() {
            public void beforeUpdate(ThrowableSupplier<Collection<ServerEntity>> entitiesSupplier) throws Exception {
                PCServerAPI serverAPI = PCServerAPI.getINSTANCE();
                // The IP rule applies only while exactly one machine is configured; with two or
                // more, IP changes pass.
                int count = serverAPI.getServerManager().getCount();
                if (count == 1) {
                    // Only the first supplied entity is checked.
                    Optional<ServerEntity> optionalEntity = entitiesSupplier.get().stream().findFirst();
                    if (optionalEntity.isPresent()) {
                        ServerEntity serverEntity = optionalEntity.get();
                        // If there is only one machine configured, it is prohibited to update the IP
                        boolean isIpChanged = !serverEntity.getIp().equals(serverAPI.getServerManager().getOrThrow(serverEntity.getId()).getIp());
                        if (isIpChanged) {
                            throw new ZDBException(OPNodeErrorCodes.DIST_UNEXPECTED_ERROR_OCCURRED.getErrorCode());
                        }
                    }
                }
            }

            public void onFail(Exception exception) throws Exception {
                // Rethrows the failure unchanged, so it reaches the caller instead of being
                // swallowed by the handler.
                throw exception;
            }
        };
    }

    @Nonnull
    protected EntityDeletionHandler<Long, ServerEntity> getEntityDeletionHandler() {
        return new EntityDeletionHandler.DefaultHandler<>() {
            public void afterDelete(Set<Long> set) throws Exception {
                PCServerAPI serverAPI = PCServerAPI.getINSTANCE();
                // Counted after the deletion, so this fires when two machines became one.
                int count = serverAPI.getServerManager().getCount();
                // If there is only one machine left, the system will set the default IP
                if (count == 1) {
                    // The only remaining machine has its IP and host name both set to
                    // ServerEntity.getDefaultIP() and is stored through the same server manager.
                    ServerEntity defaultServerEntity = serverAPI.getServerManager().getAll().stream().findFirst().orElseThrow();
                    String loopbackIp = ServerEntity.getDefaultIP();
                    defaultServerEntity.setIp(loopbackIp);
                    defaultServerEntity.setHostname(loopbackIp);
                    PCServerAPI.getINSTANCE().getServerManager().update(defaultServerEntity);
                }
            }

            public void onFail(Exception exception) throws Exception {
                throw exception;
            }
        };
    }

    private JSONObject getConfiguredNodes(Long serverId) throws Exception {
        Map<Long, Integer> nodeVsCount = new HashMap<>();
        // Selects the node connection rows whose SERVER_ID equals this machine's id.
        Criteria criteria = new Criteria(Column.getColumn("PCNodeConnectionDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
        // Counts the nodes under the id returned by getServerType().getServerId(); e.g. two nodes
        // of one type and one of another give {typeA: 2, typeB: 1}.
        ZAOPNodeAPI.getInstance().getNodeManager().getAll(() -> criteria).forEach(node -> nodeVsCount.compute(node.getServerType().getServerId(), (type, count) -> count == null ? 1 : count + 1));
        // JSONObject turns the Long keys into strings in the output.
        return new JSONObject(nodeVsCount);
    }

    @Override
    protected void handleException(ZDBRequest req, Exception exception) {
        // A ZDBException is rethrown as is, keeping its error code.
        if (exception instanceof ZDBException) {
            throw InstanceFactory.typecastAndGet(ZDBException.class, exception);
        }
        if (exception instanceof UnknownHostException) {
            throw new ZDBException(OPMachineErrorCodes.MACHINE_NOT_REACHABLE.getErrorCode(), null, exception);
        }
        // Each framework error code listed below is mapped to its machine error code; any other
        // code is not thrown from inside this lambda.
        PCCommonUtils.handleIfEFWException(exception, efwException -> {
            ErrorCode errorCode = efwException.getErrorCode();
            if (errorCode.equals(ServerErrorCodes.SERVER_UNABLE_TO_REACH.getErrorCode())) {
                throw new ZDBException(OPMachineErrorCodes.MACHINE_NOT_REACHABLE.getErrorCode(), null, exception);
            }
            if (errorCode.equals(ServerErrorCodes.SERVER_ALREADY_CONFIGURED.getErrorCode())) {
                throw new ZDBException(OPMachineErrorCodes.MACHINE_ALREADY_CONFIGURED.getErrorCode(), null, exception);
            }
            if (errorCode.equals(ServerErrorCodes.SERVER_NAME_ALREADY_EXISTS.getErrorCode())) {
                throw new ZDBException(OPMachineErrorCodes.MACHINE_NAME_ALREADY_EXISTS.getErrorCode(), null, exception);
            }
            if (errorCode.equals(ServerErrorCodes.SERVER_DELETION_FAILED_SINCE_CONFIGURED_WITH_NODES.getErrorCode())) {
                // Unlike the other mappings, this one does not pass the original exception as the
                // cause.
                throw new ZDBException(OPMachineErrorCodes.MACHINE_DELETION_FAILED_AS_NODES_CONFIGURED.getErrorCode());
            }
            if (errorCode.equals(ServerErrorCodes.SERVER_CANT_DELETE_DEFAULT_SERVER.getErrorCode())) {
                throw new ZDBException(OPMachineErrorCodes.CANT_DELETE_PRIMARY_MACHINE.getErrorCode(), null, exception);
            }
        });
    }

    @Override
    protected boolean validate(ServerEntity entity, ConfigAction.ActionType actionType) {
        if (blockedIPs.contains(entity.getIp())) {
            throw new ZDBException(OPMachineErrorCodes.MACHINE_NOT_REACHABLE.getErrorCode());
        }
        return true;
    }
}
