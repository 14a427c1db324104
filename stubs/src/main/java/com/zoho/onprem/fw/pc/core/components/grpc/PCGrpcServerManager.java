// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.grpc;

import com.zoho.onprem.fw.pc.util.PCUtil;

import io.grpc.ServerInterceptor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The configuration of this node's gRPC servers (conf/PC/GRPC/grpc_config.json). The servers read
 * it when they start; the agent that runs them is not part of this build.
 */
public class PCGrpcServerManager {

    private static final Logger LOGGER = Logger.getLogger(PCGrpcServerManager.class.getName());

    private static Path configFile() {
        return PCUtil.getPCConfPath().resolve("GRPC").resolve("grpc_config.json");
    }

    /** Adds the interceptor to the server's "global_server_interceptors", once, for its next start. */
    public synchronized void addGlobalInterceptorAndRestart(String serverName, Class<? extends ServerInterceptor> interceptor) throws IOException {
        Path file = configFile();
        JSONObject config;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                config = new JSONObject(new JSONTokener(reader));
            }
        } else {
            config = new JSONObject();
        }
        JSONObject servers = config.optJSONObject("grpc_servers");
        if (servers == null) {
            servers = new JSONObject();
            config.put("grpc_servers", servers);
        }
        JSONObject server = servers.optJSONObject(serverName);
        if (server == null) {
            server = new JSONObject();
            servers.put(serverName, server);
        }
        JSONArray interceptors = server.optJSONArray("global_server_interceptors");
        if (interceptors == null) {
            interceptors = new JSONArray();
            server.put("global_server_interceptors", interceptors);
        }
        if (!interceptors.toList().contains(interceptor.getName())) {
            interceptors.put(interceptor.getName());
        }
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            writer.write(config.toString(2));
        }
        LOGGER.log(Level.INFO, "[PC] gRPC server {0} will start with interceptors {1}", new Object[]{serverName, interceptors});
    }
}
