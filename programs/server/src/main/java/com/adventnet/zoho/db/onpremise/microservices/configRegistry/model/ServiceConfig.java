/*
 * Holds one microservice's download settings: a primary artifact link, which is the first entry of
 * downloadLinks, and optional dependency links, from which the gRPC agent link is picked by type.
 * Accessors derive the artifact URL, file name and paths from those links. getFullDownloadPath
 * resolves, creates and caches the primary link's directory under ServiceConstants.START_PATH.
 * Both lists are fixed at construction, so only the cached full path changes afterward.
 */
package com.adventnet.zoho.db.onpremise.microservices.configRegistry.model;

import com.adventnet.zoho.db.onpremise.microservices.ServiceConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

@Getter
public final class ServiceConfig {
    private final String serviceName;
    private final List<DownloadLink> downloadLinks;
    private final List<DownloadLink> dependencyLinks;
    private String fullDownloadPath;

    public ServiceConfig(String serviceName, List<DownloadLink> downloadLinks, List<DownloadLink> dependencyLinks) {
        this.serviceName = serviceName;
        // Make lists immutable
        this.downloadLinks = Collections.unmodifiableList(new ArrayList<>(downloadLinks));
        this.dependencyLinks = Collections.unmodifiableList(new ArrayList<>(dependencyLinks));
    }
    
    // Path of the primary download including its file name
    public String downloadPath() {
        DownloadLink primaryDownload = getPrimaryDownloadLink();
        return primaryDownload.downloadPathWithFileName();
    }
    
    // Convenience methods for easy access to commonly used values
    public String getArtifactUrl() {
        return getPrimaryDownloadLink().getDownloadUrl();
    }
    
    public String getDownloadFileName() {
        return getPrimaryDownloadLink().getFileName();
    }
    
    public String getGrpcAgentPath() {
        return getGrpcAgentDependency()
            .map(DownloadLink::downloadPathWithFileName)
            .orElse(null);
    }
    
    public String getGrpcDownloadUrl() {
        return getGrpcAgentDependency()
            .map(DownloadLink::getDownloadUrl)
            .orElse(null);
    }

    /**
     * Computed once and cached. Any failure, including an empty downloadLinks list or an
     * IOException from getCanonicalPath, leaves the field null, so the next call tries again.
     * Lombok does not generate a getter for this field because one is declared.
     */
    public String getFullDownloadPath() {
        try {
            if(fullDownloadPath == null) {
                var path = new File(ServiceConstants.START_PATH + File.separator + getPrimaryDownloadLink().getDownloadPath());
                if (!path.exists()) path.mkdirs();
                fullDownloadPath = path.getCanonicalPath();
            }
        }catch (Exception ex){
            fullDownloadPath = null;
        }
        return fullDownloadPath;
    }
    
    /**
     * The derived accessors in this class use only index 0, so any further download links are
     * ignored by them.
     */
    private DownloadLink getPrimaryDownloadLink() {
        // Get the primary service artifact download link
        if (downloadLinks.isEmpty()) {
            throw new IllegalStateException("Service config must contain at least one download link");
        }
        return downloadLinks.get(0);
    }
    
    /**
     * Picks the first dependency whose type is grpcAgent in any letter case; a link with a null
     * type never matches. An empty result makes getGrpcAgentPath and getGrpcDownloadUrl return
     * null rather than throw.
     */
    private Optional<DownloadLink> getGrpcAgentDependency() {
        return dependencyLinks.stream()
            .filter(dep -> "grpcAgent".equalsIgnoreCase(dep.getType()))
            .findFirst();
    }
    
    private static String extractFileName(String fullPath) {
        if (fullPath == null || fullPath.isEmpty()) return "";
        // Taking the later of the two separator positions splits both Unix and Windows paths, e.g.
        // C:\tools\agent.exe gives agent.exe.
        int lastSlash = Math.max(fullPath.lastIndexOf('/'), fullPath.lastIndexOf('\\'));
        return lastSlash >= 0 ? fullPath.substring(lastSlash + 1) : fullPath;
    }
    
    private static String extractDirectoryPath(String fullPath) {
        if (fullPath == null || fullPath.isEmpty()) return "";
        int lastSlash = Math.max(fullPath.lastIndexOf('/'), fullPath.lastIndexOf('\\'));
        return lastSlash >= 0 ? fullPath.substring(0, lastSlash) : "";
    }

    @Getter
    public static final class DownloadLink {
        private final String type;
        private final String downloadUrl;
        private final String fileName;
        private final String downloadPath;

        public DownloadLink(String type, String downloadUrl, String fileName, String downloadPath) {
            this.type = type;
            this.downloadUrl = downloadUrl;
            this.fileName = fileName;
            this.downloadPath = downloadPath;
        }

        /**
         * Joins with the platform separator, e.g. downloadPath bin and fileName svc.zip give
         * bin/svc.zip on Unix and bin\svc.zip on Windows.
         */
        public String downloadPathWithFileName() {
            return downloadPath + File.separator + fileName;
        }
    }
}
