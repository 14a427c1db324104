// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync.configurations;

import com.zoho.toolkit.filesync.SyncAction;

/** One sync: its config, direction, source and destination paths, and the entities under them. */
public class SynchronizationBuilder {

    private final FileSyncConfig fileSyncConfig;
    private final SyncAction syncAction;
    private final String sourcePath;
    private final String destinationPath;
    private final SyncEntities entities;

    private SynchronizationBuilder(Builder builder) {
        this.fileSyncConfig = builder.fileSyncConfig;
        this.syncAction = builder.syncAction;
        this.sourcePath = builder.sourcePath;
        this.destinationPath = builder.destinationPath;
        this.entities = builder.entities;
    }

    public static Builder builder() {
        return new Builder();
    }

    public FileSyncConfig getFileSyncConfig() {
        return fileSyncConfig;
    }

    public SyncAction getSyncAction() {
        return syncAction;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public SyncEntities getEntities() {
        return entities;
    }

    public static class Builder {
        private FileSyncConfig fileSyncConfig;
        private SyncAction syncAction = SyncAction.PUSH;
        private String sourcePath = "";
        private String destinationPath = "";
        private final SyncEntities entities = new SyncEntities();

        public Builder fileSyncConfig(FileSyncConfig fileSyncConfig) {
            this.fileSyncConfig = fileSyncConfig;
            return this;
        }

        public Builder syncAction(SyncAction syncAction) {
            this.syncAction = syncAction;
            return this;
        }

        public Builder sourcePath(String sourcePath) {
            this.sourcePath = sourcePath;
            return this;
        }

        public Builder destinationPath(String destinationPath) {
            this.destinationPath = destinationPath;
            return this;
        }

        public Builder addFile(String relativePath) {
            entities.addFile(relativePath);
            return this;
        }

        public Builder addDirectory(String relativePath, SyncOperation operation) {
            entities.addDirectory(relativePath, operation);
            return this;
        }

        public Builder addEntities(SyncEntities more) {
            more.getFiles().forEach(entities::addFile);
            more.getDirectories().forEach(entities::addDirectory);
            return this;
        }

        public SynchronizationBuilder build() {
            return new SynchronizationBuilder(this);
        }
    }
}
