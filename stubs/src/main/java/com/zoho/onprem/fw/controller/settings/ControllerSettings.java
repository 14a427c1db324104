// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.controller.settings;

import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.ControllerService;
import com.zoho.onprem.fw.controller.node.config.ColDBConnectionDetails;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.core.components.server.PCServerAPI;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.pc.resource.DefaultResourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * The controller nodes and how to reach their stores, loaded from the controller node registry and
 * loaded again once marked modified.
 */
public class ControllerSettings extends DefaultResourceManager<List<ControllerNode>> {

    private volatile List<ControllerNode> nodes = new ArrayList<>();

    public ControllerSettings() {
        super("CONTROLLER_SETTINGS");
    }

    @Override
    protected List<ControllerNode> getCachedResource() {
        return nodes;
    }

    @Override
    protected ThrowableBlockExecutor getResourceLoader() {
        return () -> nodes = new ArrayList<>(ControllerNodeService.INSTANCE().getNodeConfigManager().getAll());
    }

    public Collection<ControllerNode> getAllControllerNodes() {
        return new ArrayList<>(getResource());
    }

    public ControllerNode getControllerNode(Long nodeId) {
        return getResource().stream().filter(node -> Objects.equals(node.getId(), nodeId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No controller node with id " + nodeId));
    }

    /** The controller node whose host or store host is the given address. */
    public ControllerNode getControllerNode(String ip) {
        return getResource().stream().filter(node -> ip.equals(node.getHost()) || ip.equals(getStoreHost(node))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No controller node at " + ip));
    }

    public ControllerNode getBundledNode() {
        return getResource().stream().filter(node -> node.getControllerNodeDetails() != null && node.getControllerNodeDetails().isBundled()).findFirst()
                .orElseThrow(() -> new IllegalStateException("No bundled controller node is registered"));
    }

    public ControllerNode getPrimaryNode() {
        return getResource().stream().filter(ControllerNode::isPrimaryNode).findFirst()
                .orElseThrow(() -> new IllegalStateException("No primary controller node is registered"));
    }

    public int getControllerPort(String connectionIp) {
        return getConnectionDetails(getControllerNode(connectionIp)).getPort();
    }

    /** The host that the store of the controller at the given address listens on. */
    public String getActualConnectionIp(String controllerIp) {
        String storeHost = getStoreHost(getControllerNode(controllerIp));
        return storeHost == null ? controllerIp : storeHost;
    }

    public Properties getDBPropsForConnectionIP(String connectionIp) {
        ControllerNode node = getControllerNode(connectionIp);
        ColDBConnectionDetails details = getConnectionDetails(node);
        Properties props = new Properties();
        props.setProperty("host", getActualConnectionIp(connectionIp));
        props.setProperty("port", String.valueOf(details.getPort()));
        if (details.getUsername() != null) {
            props.setProperty("username", details.getUsername());
        }
        if (details.getPassword() != null) {
            props.setProperty("password", details.getPassword());
        }
        return props;
    }

    /** A data source for the store of each controller node, keyed by the node's address. */
    public Map<String, DataSource> getDataSourceMap() {
        Map<String, DataSource> dataSources = new LinkedHashMap<>();
        for (ControllerNode node : getResource()) {
            ColDBConnectionDetails details = getConnectionDetails(node);
            PGSimpleDataSource dataSource = new PGSimpleDataSource();
            String host = getStoreHost(node);
            dataSource.setServerNames(new String[]{host == null ? node.getHost() : host});
            dataSource.setPortNumbers(new int[]{details.getPort()});
            dataSource.setUser(details.getUsername());
            dataSource.setPassword(details.getPassword());
            dataSources.put(node.getHost(), dataSource);
        }
        return dataSources;
    }

    public boolean skipSSLCert() {
        return ControllerService.getConfig().getBoolean("controller.skip.ssl.cert", false);
    }

    private static ColDBConnectionDetails getConnectionDetails(ControllerNode node) {
        ColDBConnectionDetails details = node.getControllerNodeDetails() == null ? null : node.getControllerNodeDetails().getColDBConnectionDetails();
        if (details == null) {
            throw new IllegalStateException("Controller node " + node.getId() + " has no store connection details");
        }
        return details;
    }

    private static String getStoreHost(ControllerNode node) {
        ColDBConnectionDetails details = node.getControllerNodeDetails() == null ? null : node.getControllerNodeDetails().getColDBConnectionDetails();
        if (details == null || details.getServerId() == null) {
            return null;
        }
        try {
            return PCServerAPI.getINSTANCE().getServerManager().get(details.getServerId()).map(ServerEntity::getHost).orElse(null);
        } catch (Exception e) {
            return null;
        }
    }
}
