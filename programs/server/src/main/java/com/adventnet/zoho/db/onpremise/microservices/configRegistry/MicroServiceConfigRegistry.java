/*
 * Loads the microservice JSON config once, when the class is first initialised, into a static map,
 * and answers lookups from that map. Every top-level entry except the two global gRPC agent keys
 * is read as a service object. For each one, load resolves its download directory, creates it
 * under the start path, and builds its artifact and dependency link lists into a ServiceConfig.
 * Any failure aborts the whole load with a RuntimeException, so class initialisation fails and no
 * partial registry is served.
 */
package com.adventnet.zoho.db.onpremise.microservices.configRegistry;

import com.adventnet.zoho.db.onpremise.microservices.ServiceConstants;
import com.adventnet.zoho.db.onpremise.microservices.configRegistry.model.ServiceConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MicroServiceConfigRegistry implements ServiceConstants {

    /**
     * Written only during the static load and read afterwards by get; keys are lower-cased, so
     * lookups ignore case.
     */
    private static final Map<String, ServiceConfig> SERVICE_CONFIGS = new HashMap<>();
    private static String globalGrpcAgentPath;
    private static String globalGrpcDownloadUrl;

    static {
        load();
    }

    private static void load() {
        try (InputStream is = new FileInputStream(SERVICE_CONFIG_PATH)) {

            JSONObject rootJson = new JSONObject(new JSONTokener(is));
            // Read before the service loop because parseDependencyLinks falls back to these
            // values; an absent key leaves the field null.
            globalGrpcAgentPath = rootJson.optString("globalGrpcAgentPath", null);
            globalGrpcDownloadUrl= rootJson.optString("globalGrpcAgentUrl", null);

            for (String key : rootJson.keySet()) {
                // These two keys hold plain strings, so getJSONObject on them would throw and
                // abort the load.
                if ("globalGrpcAgentPath".equals(key) || "globalGrpcAgentUrl".equals(key)) {
                    continue;
                }
                JSONObject svc = rootJson.getJSONObject(key);

                String serviceName = svc.getString("serviceName");
                String serviceDownloadPath = resolveServiceDownloadPath(svc);
                // The directory is created before any links are parsed, so a service whose links
                // later fail to parse can still leave an empty directory behind.
                ensureServiceDownloadDirectory(serviceDownloadPath);

                List<ServiceConfig.DownloadLink> downloadLinks = parseDownloadLinks(svc, serviceDownloadPath);
                List<ServiceConfig.DownloadLink> dependencyLinks = parseDependencyLinks(svc, serviceDownloadPath);

                ServiceConfig config = new ServiceConfig(serviceName, downloadLinks, dependencyLinks);

                // Keys that differ only in case collide, and whichever is put last replaces the
                // earlier one.
                SERVICE_CONFIGS.put(key.toLowerCase(), config);
            }

        } catch (Exception e) {
            throw new RuntimeException("Failed to load microservice config", e);
        }
    }

    /**
     * Unknown names throw IllegalArgumentException instead of returning null; a null name fails at
     * toLowerCase.
     */
    public static ServiceConfig get(String service) {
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

    /**
     * A downloadLinks array gives one link per element, with type defaulting to "serviceArtifact",
     * and an empty array gives an empty list. Without the array, the top-level downloadUrl and
     * fileName form a single link, and a missing one throws and fails the load.
     */
    private static List<ServiceConfig.DownloadLink> parseDownloadLinks(JSONObject serviceJson, String serviceDownloadPath) {
        List<ServiceConfig.DownloadLink> downloadLinks = new ArrayList<>();
        if (serviceJson.has("downloadLinks")) {
            JSONArray array = serviceJson.getJSONArray("downloadLinks");
            for (int i = 0; i < array.length(); i++) {
                JSONObject link = array.getJSONObject(i);
                downloadLinks.add(new ServiceConfig.DownloadLink(
                        link.optString("type", "serviceArtifact"),
                        link.getString("downloadUrl"),
                        link.getString("fileName"),
                        serviceDownloadPath
                ));
            }
            return downloadLinks;
        }

        downloadLinks.add(new ServiceConfig.DownloadLink(
                "serviceArtifact",
                serviceJson.getString("downloadUrl"),
                serviceJson.getString("fileName"),
                serviceDownloadPath
        ));
        return downloadLinks;
    }

    /**
     * Order of precedence: an explicit dependencyUrls array, then per-service gRPC agent keys,
     * then the global agent pair only when both global values are set, otherwise an empty list.
     */
    private static List<ServiceConfig.DownloadLink> parseDependencyLinks(JSONObject serviceJson, String serviceDownloadPath) {
        List<ServiceConfig.DownloadLink> dependencyLinks = new ArrayList<>();
        if (serviceJson.has("dependencyUrls")) {
            JSONArray array = serviceJson.getJSONArray("dependencyUrls");
            for (int i = 0; i < array.length(); i++) {
                JSONObject link = array.getJSONObject(i);
                dependencyLinks.add(new ServiceConfig.DownloadLink(
                        link.optString("type", "dependency"),
                        link.getString("downloadUrl"),
                        link.getString("fileName"),
                        serviceDownloadPath
                ));
            }
            return dependencyLinks;
        }

        if (serviceJson.has("grpcAgentUrl") || serviceJson.has("grpcDownloadUrl")) {
            dependencyLinks.add(new ServiceConfig.DownloadLink(
                    "grpcAgent",
                    serviceJson.optString("grpcDownloadUrl", serviceJson.optString("grpcAgentUrl", globalGrpcDownloadUrl)),
                    extractFileName(serviceJson.optString("grpcAgentPath", globalGrpcAgentPath)),
                    serviceDownloadPath));
            return dependencyLinks;
        }

        if (globalGrpcDownloadUrl != null && globalGrpcAgentPath != null) {
            dependencyLinks.add(new ServiceConfig.DownloadLink(
                    "grpcAgent",
                    globalGrpcDownloadUrl,
                    extractFileName(globalGrpcAgentPath),
                    serviceDownloadPath));
        }
        return dependencyLinks;
    }

    /**
     * A service-level downloadPath wins, otherwise the first downloadLinks entry's path is used;
     * values that are blank after trimming count as absent, and having neither throws.
     */
    private static String resolveServiceDownloadPath(JSONObject serviceJson) {
        String serviceLevelPath = serviceJson.optString("downloadPath", "").trim();
        if (!serviceLevelPath.isEmpty()) {
            return serviceLevelPath;
        }

        if (serviceJson.has("downloadLinks")) {
            JSONArray downloadLinks = serviceJson.getJSONArray("downloadLinks");
            if (downloadLinks.length() > 0) {
                String linkPath = downloadLinks.getJSONObject(0).optString("downloadPath", "").trim();
                if (!linkPath.isEmpty()) {
                    return linkPath;
                }
            }
        }

        throw new IllegalArgumentException("Service downloadPath is required in microservice config");
    }

    private static void ensureServiceDownloadDirectory(String serviceDownloadPath) throws Exception {
        // The configured path is treated as relative to START_PATH; createDirectories does not
        // fail when the directory already exists.
        Path downloadDirectory = Path.of(START_PATH + File.separator + serviceDownloadPath);
        Files.createDirectories(downloadDirectory);
    }

    private static String extractFileName(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        // The last separator of either kind wins, so "a/b\\c.jar" gives "c.jar"; with no separator
        // the index is -1 and the whole string is returned.
        int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return index >= 0 ? path.substring(index + 1) : path;
    }
}
