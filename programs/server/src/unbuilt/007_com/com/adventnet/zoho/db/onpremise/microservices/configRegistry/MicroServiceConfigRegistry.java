/*
 * Reads the JSON file at SERVICE_CONFIG_PATH once, when the class is first initialized, and keeps
 * one ServiceConfig per service, keyed by its lower-cased top-level key. Two top-level keys hold
 * global gRPC agent settings, and every other key must hold a service object. Per-service parsing
 * turns the object's download fields into the primary artifact links and its dependency fields
 * into dependency links. When a service gives no dependency fields, the global gRPC values fill
 * in. After loading, get only reads the map.
 */
package com.adventnet.zoho.db.onpremise.microservices.configRegistry;

import com.adventnet.zoho.db.onpremise.microservices.ServiceConstants;
import com.adventnet.zoho.db.onpremise.microservices.configRegistry.model.ServiceConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MicroServiceConfigRegistry implements ServiceConstants {

    private static final Map<String, ServiceConfig> SERVICE_CONFIGS = new HashMap<>();
    private static String globalGrpcAgentPath;
    private static String globalGrpcDownloadUrl;

    static {
        // A failed load is rethrown from the static initializer, so the first use of the class
        // fails with ExceptionInInitializerError and later uses fail with NoClassDefFoundError.
        load();
    }

    private static void load() {
        try (InputStream is = new FileInputStream(SERVICE_CONFIG_PATH)) {
            JSONObject root = new JSONObject(new JSONTokener(is));
            
            // Load global gRPC configuration
            globalGrpcAgentPath = root.optString("globalGrpcAgentPath", null);
            globalGrpcDownloadUrl = root.optString("globalGrpcAgentUrl", null);
            
            // The globals are read before this loop because parseDependencyLinks falls back on
            // them, and JSONObject key order is not fixed.
            for (String key : root.keySet()) {
                // Skip global config keys
                if ("globalGrpcAgentPath".equals(key) || "globalGrpcAgentUrl".equals(key)) {
                    continue;
                }
                
                // Any other top-level key whose value is not an object, or has no serviceName,
                // throws and aborts the whole load.
                JSONObject svc = root.getJSONObject(key);
                String serviceName = svc.getString("serviceName");

                List<ServiceConfig.DownloadLink> downloadLinks = parseDownloadLinks(svc);
                List<ServiceConfig.DownloadLink> dependencyLinks = parseDependencyLinks(svc);

                ServiceConfig cfg = new ServiceConfig(serviceName, downloadLinks, dependencyLinks);
                // Keys that differ only in letter case map to one entry, and whichever is seen
                // last wins.
                SERVICE_CONFIGS.put(key.toLowerCase(), cfg);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to load microservice config", e);
        }
    }

    public static ServiceConfig get(String service) {
        // A null name throws NullPointerException; an unknown name throws IllegalArgumentException
        // rather than returning null.
        ServiceConfig config = SERVICE_CONFIGS.getOrDefault(service.toLowerCase(), null);
        if (config == null) {
            throw new IllegalArgumentException("Unsupported Service");
        }
        return config;
    }

    public static String getGlobalGrpcAgent() {
        return globalGrpcAgentPath;
    }

    public static String getGlobalGrpcUrl() {
        return globalGrpcDownloadUrl;
    }

    private static List<ServiceConfig.DownloadLink> parseDownloadLinks(JSONObject serviceJson) {
        List<ServiceConfig.DownloadLink> downloadLinks = new ArrayList<>();
        
        // Each link needs downloadUrl, fileName and downloadPath, or getString throws. An empty
        // array yields no links, which ServiceConfig rejects only when the primary link is first
        // used.
        if (serviceJson.has("downloadLinks")) {
            // List of download link objects
            JSONArray downloadLinksArray = serviceJson.getJSONArray("downloadLinks");
            for (int i = 0; i < downloadLinksArray.length(); i++) {
                JSONObject downloadJson = downloadLinksArray.getJSONObject(i);
                downloadLinks.add(new ServiceConfig.DownloadLink(
                    downloadJson.optString("type", "serviceArtifact"),
                    downloadJson.getString("downloadUrl"),
                    downloadJson.getString("fileName"),
                    downloadJson.getString("downloadPath")
                ));
            }
        } else {
            // Single download link given by fields on the service object
            downloadLinks.add(new ServiceConfig.DownloadLink(
                "serviceArtifact",
                serviceJson.getString("downloadUrl"),
                serviceJson.getString("fileName"),
                serviceJson.getString("downloadPath")
            ));
        }
        
        return downloadLinks;
    }

    private static List<ServiceConfig.DownloadLink> parseDependencyLinks(JSONObject serviceJson) {
        List<ServiceConfig.DownloadLink> dependencyLinks = new ArrayList<>();
        
        // Three sources are tried in order. First comes a dependencyUrls array; its entries
        // default to type dependency, so ServiceConfig's gRPC lookup finds them only if they state
        // grpcAgent. Next come per-service gRPC fields: the URL is taken from grpcDownloadUrl,
        // then grpcAgentUrl, then the global URL, and the path from grpcAgentPath or the global
        // path. Last come the globals, used only when both are set. With none of these the list
        // stays empty.
        if (serviceJson.has("dependencyUrls")) {
            // List of dependency link objects
            JSONArray dependencyUrlsArray = serviceJson.getJSONArray("dependencyUrls");
            for (int i = 0; i < dependencyUrlsArray.length(); i++) {
                JSONObject depJson = dependencyUrlsArray.getJSONObject(i);
                dependencyLinks.add(new ServiceConfig.DownloadLink(
                    depJson.optString("type", "dependency"),
                    depJson.getString("downloadUrl"),
                    depJson.getString("fileName"),
                    depJson.getString("downloadPath")
                ));
            }
        } else if (serviceJson.has("grpcAgentUrl") || serviceJson.has("grpcDownloadUrl")) {
            // gRPC agent given by fields on the service object, falling back to the global values
            dependencyLinks.add(new ServiceConfig.DownloadLink(
                "grpcAgent",
                serviceJson.optString("grpcDownloadUrl", serviceJson.optString("grpcAgentUrl", globalGrpcDownloadUrl)),
                extractFileName(serviceJson.optString("grpcAgentPath", globalGrpcAgentPath)),
                extractDirectoryPath(serviceJson.optString("grpcAgentPath", globalGrpcAgentPath))
            ));
        } else if (globalGrpcDownloadUrl != null && globalGrpcAgentPath != null) {
            // Use global gRPC config as fallback
            dependencyLinks.add(new ServiceConfig.DownloadLink(
                "grpcAgent",
                globalGrpcDownloadUrl,
                extractFileName(globalGrpcAgentPath),
                extractDirectoryPath(globalGrpcAgentPath)
            ));
        }
        
        return dependencyLinks;
    }
    
    /**
     * Splits at the later of / and \, e.g. /opt/agent/grpc-agent.jar gives grpc-agent.jar; a path
     * with no separator is all file name.
     */
    private static String extractFileName(String fullPath) {
        if (fullPath == null || fullPath.isEmpty()) return "";
        int lastSlash = Math.max(fullPath.lastIndexOf('/'), fullPath.lastIndexOf('\\'));
        return lastSlash >= 0 ? fullPath.substring(lastSlash + 1) : fullPath;
    }
    
    /**
     * Uses the same split point: /opt/agent/grpc-agent.jar gives /opt/agent, and a bare agent.jar
     * gives an empty directory.
     */
    private static String extractDirectoryPath(String fullPath) {
        if (fullPath == null || fullPath.isEmpty()) return "";
        int lastSlash = Math.max(fullPath.lastIndexOf('/'), fullPath.lastIndexOf('\\'));
        return lastSlash >= 0 ? fullPath.substring(0, lastSlash) : "";
    }
}
