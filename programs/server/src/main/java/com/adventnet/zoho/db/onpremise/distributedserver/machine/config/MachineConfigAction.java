/*
 * A servlet-backed config action for machines (ServerEntity) at /zaop/dist/machine/config, whose
 * base class calls these hooks. Create and update requests are merged over an empty or stored
 * entity, and the host name is resolved to both host and IP. Validation then rejects HA setups and
 * the unspecified address. The update handler refuses to change the IP while only one server
 * exists. The deletion handler resets the last remaining server to the default IP. Responses
 * include a per-server-type count of nodes on the machine. Low-level and server-manager errors are
 * translated into OPMachineErrorCodes.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.machine.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPActionContext;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPConfigAction;
import com.adventnet.zoho.db.onpremise.distributedserver.common.error.OPNodeErrorCodes;
import com.adventnet.zoho.db.onpremise.distributedserver.common.node.ZAOPNodeAPI;
import com.adventnet.zoho.db.onpremise.distributedserver.util.PCCommonUtils;
import com.zoho.mickey.ha.HAHelper;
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

@WebServlet("/zaop/dist/machine/config")
public class MachineConfigAction extends ZAOPConfigAction<ServerEntity, ZAOPActionContext> {
    
    /**
     * validate rejects any entity whose resolved IP is in this set, for every action type.
     */
    private static final String UNSPECIFIED_IP = "0.0.0.0";
    private final Set<String> blockedIPs = Set.of(UNSPECIFIED_IP);

    @Nonnull
    @Override
    protected ZAOPActionContext createRequestContext(ZDBRequest zdbRequest) {
        // Each request gets a fresh, empty context.
        return new ZAOPActionContext();
    }

    @Nonnull
    protected EntityManager<Long, ServerEntity> entityManager() {
        // All reads and writes of machines go through the PCServerAPI server manager, which the
        // handlers below also query directly.
        return PCServerAPI.getINSTANCE().getServerManager();
    }

    @Nonnull
    @Override
    protected JSONObject convertAndGet(ServerEntity serverEntity) throws Exception {
        // activeStatus is written as its numeric status code, and nodes holds the per-type counts
        // built by getConfiguredNodes.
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

    @Nonnull
    @Override
    protected ServerEntity applyNewValuesAndGet(ZDBRequest request, ServerEntity existingEntity) throws Exception {
        // An update merges request parameters over the stored entity, so parameters that are left
        // out keep their stored values.
        return createWithNewValues(request, existingEntity);
    }

    @Nonnull
    @Override
    protected ServerEntity convertAndGet(ZDBRequest request) throws Exception {
        // The empty entity supplies the fallback for every field. Its missing id is what makes
        // createWithNewValues pick the new-machine defaults.
        ServerEntity dummy = ServerEntity.builder().build();
        return createWithNewValues(request, dummy);
    }

    /**
     * id and createdTime are kept from the existing entity. osType, serverName and host fall back
     * to existing values. activeStatus and isEnabled fall back to the stored values on an update,
     * and to INACTIVE and true for a new machine. modifiedTime is always the current time.
     */
    private ServerEntity createWithNewValues(ZDBRequest request, ServerEntity existingEntity) throws UnknownHostException {
        // One timestamp serves as both modifiedTime and, for a new machine, createdTime, so the
        // two are equal on create.
        long currentTime = System.currentTimeMillis();
        Long id = getOrDefault(existingEntity.getId(), null);
        Long createdTime = getOrDefault(existingEntity.getCreatedTime(), currentTime);
        Integer osType = request.getIntParam("osType", existingEntity.getOsType());
        // The parameter is the integer status code. Example: a new machine with no activeStatus
        // parameter gets ActiveStatus.INACTIVE's code.
        Integer activeStatus = request.getIntParam("activeStatus", id == null ? ActiveStatus.INACTIVE.getStatusCode() : existingEntity.getActiveStatus().getStatusCode());
        Boolean isEnabled = request.getBooleanParam("isEnabled", id == null ? Boolean.TRUE : existingEntity.isEnabled());
        String serverName = request.getParam("serverName", existingEntity.getServerName());
        // The hostName parameter may hold either a host name or an IP. The resolver fills in both
        // fields, and an UnknownHostException propagates to handleException, which maps it to
        // MACHINE_NOT_REACHABLE.
        String hostNameOrIP = request.getParam("hostName", existingEntity.getHost());
        IPUtils.NetworkAddress networkAddress = IPUtils.getIPAndHostName(hostNameOrIP);
        return ServerEntity.builder()
                .id(id)
                .serverName(serverName)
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
        // The handler enforces a rule only while exactly one server is configured; with two or
        // more servers, any update passes.
        return new EntityUpdateHandler.DefaultHandler<>() {
            public void beforeUpdate(ThrowableSupplier<Collection<ServerEntity>> entitiesSupplier) throws Exception {
                PCServerAPI serverAPI = PCServerAPI.getINSTANCE();
                int count = serverAPI.getServerManager().getCount();
                if (count == 1) {
                    // Only the first entity of the batch is checked.
                    Optional<ServerEntity> optionalEntity = entitiesSupplier.get().stream().findFirst();
                    if (optionalEntity.isPresent()) {
                        ServerEntity serverEntity = optionalEntity.get();
                        // the IP of the only configured server may not be changed
                        boolean isIpChanged = !serverEntity.getIp().equals(serverAPI.getServerManager().getOrThrow(serverEntity.getId()).getIp());
                        if (isIpChanged) {
                            // The violation is reported with the generic unexpected-error code,
                            // not a machine-specific one.
                            throw new ZDBException(OPNodeErrorCodes.DIST_UNEXPECTED_ERROR_OCCURRED.getErrorCode());
                        }
                    }
                }
            }

            // Rethrowing lets handleException translate the failure instead of letting the handler
            // absorb it.
            public void onFail(Exception exception) throws Exception {
                throw exception;
            }
        };
    }

    @Nonnull
    protected EntityDeletionHandler<Long, ServerEntity> getEntityDeletionHandler() {
        return new EntityDeletionHandler.DefaultHandler<>() {
            // When a deletion leaves a single server, that server's IP and host name are both
            // reset to ServerEntity.getDefaultIP() and saved. orElseThrow cannot fail here because
            // the count was 1.
            public void afterDelete(Set<Long> set) throws Exception {
                PCServerAPI serverAPI = PCServerAPI.getINSTANCE();
                int count = serverAPI.getServerManager().getCount();
                if (count == 1) {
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
        // Only node connection rows whose SERVER_ID column matches this server are selected.
        Criteria criteria = new Criteria(Column.getColumn("PCNodeConnectionDetails", "SERVER_ID"), serverId, 0);
        // The counts are grouped by the node's server-type id. Example: two nodes of type 5 and
        // one of type 7 give {"5":2,"7":1}, with the Long keys written as JSON strings.
        ZAOPNodeAPI.getInstance().getNodeManager().getAll(() -> criteria)
                .forEach(node -> nodeVsCount.compute(node.getServerType().getServerId(),
                        (type, count) -> count == null ? 1 : (count + 1)
                ));
        return new JSONObject(nodeVsCount);
    }

    @Override
    protected void handleException(ZDBRequest req, Exception exception) {
        if (exception instanceof ZDBException) {
            throw InstanceFactory.typecastAndGet(ZDBException.class, exception);
        }
        if (exception instanceof UnknownHostException) {
            throw new ZDBException(OPMachineErrorCodes.MACHINE_NOT_REACHABLE.getErrorCode(), null, exception);
        }
        PCCommonUtils.handleIfEFWException(exception, efwException -> {
            ErrorCode errorCode = efwException.getErrorCode();
            if (errorCode.equals(ServerErrorCodes.SERVER_UNABLE_TO_REACH.getErrorCode())) {
                throw new ZDBException(OPMachineErrorCodes.MACHINE_NOT_REACHABLE.getErrorCode(), null, exception);
            } else if (errorCode.equals(ServerErrorCodes.SERVER_ALREADY_CONFIGURED.getErrorCode())) {
                throw new ZDBException(OPMachineErrorCodes.MACHINE_ALREADY_CONFIGURED.getErrorCode(), null, exception);
            } else if (errorCode.equals(ServerErrorCodes.SERVER_NAME_ALREADY_EXISTS.getErrorCode())) {
                throw new ZDBException(OPMachineErrorCodes.MACHINE_NAME_ALREADY_EXISTS.getErrorCode(), null, exception);
            } else if (errorCode.equals(ServerErrorCodes.SERVER_DELETION_FAILED_SINCE_CONFIGURED_WITH_NODES.getErrorCode())) {
                throw new ZDBException(OPMachineErrorCodes.MACHINE_DELETION_FAILED_AS_NODES_CONFIGURED.getErrorCode());
            } else if (errorCode.equals(ServerErrorCodes.SERVER_CANT_DELETE_DEFAULT_SERVER.getErrorCode())) {
                throw new ZDBException(OPMachineErrorCodes.CANT_DELETE_PRIMARY_MACHINE.getErrorCode(), null, exception);
            }
        });
    }

    @Override
    protected boolean validate(ServerEntity entity, ConfigAction.ActionType actionType) {
        if ((actionType.equals(ConfigAction.ActionType.CREATE) || actionType.equals(ConfigAction.ActionType.UPDATE)) && (HAHelper.isDataBaseHAEnabled() || HAHelper.isHAEnabled())) {
            throw new ZDBException(OPMachineErrorCodes.MULTI_SERVER_NOT_SUPPORTED_WITH_HA.getErrorCode());
        }

        if (blockedIPs.contains(entity.getIp())) {
            throw new ZDBException(OPMachineErrorCodes.MACHINE_NOT_REACHABLE.getErrorCode());
        }

        return true;
    }
}
