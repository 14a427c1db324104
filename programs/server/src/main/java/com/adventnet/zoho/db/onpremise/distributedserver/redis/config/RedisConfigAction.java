/*
 * Servlet at /zaop/dist/redis/config that fills in the Redis-specific hooks of the generic
 * ZAOPNodeConfigAction. The hooks supply the Redis node store and builder, the node type, the
 * secure-connection default for new nodes, the response JSON, the error translation, and the add
 * and delete handlers. The default/additional node type chosen here later tells
 * RedisNodeAdditionHandler whether to switch the server into Redis mode or to map a new cache
 * pool.
 */
package com.adventnet.zoho.db.onpremise.distributedserver.redis.config;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPNodeConfigAction;
import com.adventnet.zoho.db.onpremise.distributedserver.common.action.ZAOPNodeConfigContext;
import com.adventnet.zoho.db.onpremise.distributedserver.redis.OPRedisErrorCodes;
import com.adventnet.zoho.db.onpremise.distributedserver.util.PCCommonUtils;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.errorcode.ErrorCode;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNodeDetails;
import com.zoho.onprem.fw.pc.core.components.redis.errorcode.RedisErrorCodes;

import javax.annotation.Nonnull;
import javax.servlet.annotation.WebServlet;

import org.json.JSONObject;

/**
 * Redis node configuration API
 * end point - /zaop/dist/redis/config
 */
@WebServlet("/zaop/dist/redis/config")
public class RedisConfigAction extends ZAOPNodeConfigAction<RedisNode, RedisNode.RedisNodeBuilder<?, ?>, ZAOPNodeConfigContext>
{
    @Nonnull
    protected EntityManager<Long, RedisNode> entityManager()
    {
        // Every lookup and save for Redis nodes goes through the shared PCRedisAPI node
        // configuration manager.
        return PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager();
    }

    @Nonnull
    @Override
    protected ServerType getServerType()
    {
        return ServerType.REDIS;
    }

    @Nonnull
    @Override
    protected RedisNode.RedisNodeBuilder<?, ?> createBuilder()
    {
        return RedisNode.builder();
    }

    @Override
    protected void addNodeSpecificEntities(ZDBRequest zdbRequest, RedisNode.RedisNodeBuilder<?, ?> builder)
    {
        // If the request gives no nodeType, the first node becomes DEFAULT and every later node
        // becomes ADDITIONAL, because a default node already exists.
        int nodeType = zdbRequest.getIntParam
                (
                        "nodeType",
                        PCRedisAPI.INSTANCE().getDefaultNode().isPresent() ? RedisNodeDetails.NodeType.ADDITIONAL.getType()
                                : RedisNodeDetails.NodeType.DEFAULT.getType()
                );

        RedisNodeDetails nodeDetails = RedisNodeDetails.builder().nodeType(nodeType).build();
        builder.nodeDetails(nodeDetails);
    }

    @Override
    protected void updateNodeSpecificEntities(ZDBRequest zdbRequest, RedisNode existingNode, RedisNode.RedisNodeBuilder<?, ?> builder)
    {
        // An update keeps the stored node type unless the request sends a new one. The existing id
        // is carried so the details replace the same record.
        int nodeType = zdbRequest.getIntParam("nodeType", existingNode.getNodeType().getType());
        RedisNodeDetails nodeDetails = RedisNodeDetails.builder().id(existingNode.getId()).nodeType(nodeType).build();
        builder.nodeDetails(nodeDetails);
    }

    @Override
    protected NodeConnectionDetails createAndApplyWithNewValues(ZDBRequest request, NodeConnectionDetails existing)
    {
        NodeConnectionDetails nodeConnectionDetails = super.createAndApplyWithNewValues(request, existing);
        // The action parameter must be present. It is compared without a null check.
        String action = request.getParameter("action");
        if (action.equalsIgnoreCase("create"))
        {
            // Only on create is the secure-connection flag set from
            // op.redis.secure.connection.enabled, which defaults to true. Updates keep whatever
            // the base class built.
            boolean secureConnection = Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("op.redis.secure.connection.enabled", "true"));
            nodeConnectionDetails.setSecureConnection(secureConnection);
        }
        return nodeConnectionDetails;
    }

    @Override
    protected void addNodeSpecificDetailsToJson(RedisNode node, JSONObject respJson)
    {
        int nodeType = node.getNodeType().getType();
        respJson.put("nodeType",nodeType);
    }

    @Override
    protected void handleNodeException(ZDBRequest req, Exception exception)
    {
        // Only two framework error codes are turned into OPRedisErrorCodes ZDBExceptions: a failed
        // password and deleting the default node while other nodes exist. Other codes are not
        // translated here.
        PCCommonUtils.handleIfEFWException(exception, efwException -> {
            ErrorCode errorCode = efwException.getErrorCode();
            if (((Object) errorCode).equals(RedisErrorCodes.REDIS_PASSWORD_AUTHENTICATION_FAILED.getErrorCode()))
            {
                throw new ZDBException(OPRedisErrorCodes.PASSWORD_AUTHENTICATION_FAILED.getErrorCode(), null, exception);
            }
            if (((Object) errorCode).equals(RedisErrorCodes.DEFAULT_NODE_DELETION_FAILED.getErrorCode()))
            {
                throw new ZDBException(OPRedisErrorCodes.DEFAULT_NODE_DELETION_FAILED_AS_SECONDARY_NODES_CONFIGURED.getErrorCode(), null, exception);
            }
        });
    }

    @Nonnull
    @Override
    protected EntityAdditionHandler<Long, RedisNode> getEntityAdditionHandler()
    {
        // A new handler is made per call because it stores the added node between afterAdd and
        // onSuccess.
        return RedisNodeAdditionHandler.create(entityManager());
    }

    @Nonnull
    protected EntityDeletionHandler<Long, RedisNode> getEntityDeletionHandler()
    {
        return RedisNodeDeletionHandler.create();
    }

    @Nonnull
    @Override
    protected ZAOPNodeConfigContext createRequestContext(ZDBRequest zdbRequest)
    {
        return new ZAOPNodeConfigContext();
    }
}
