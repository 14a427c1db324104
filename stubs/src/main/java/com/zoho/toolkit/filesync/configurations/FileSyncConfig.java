// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync.configurations;

import com.zoho.toolkit.filesync.DefaultSyncErrorHandler;
import com.zoho.toolkit.filesync.internal.Config;

/** The other machine of a sync, how files reach it, the error handler and the log file. */
public class FileSyncConfig {

    private final String machineName;
    private final boolean sameMachine;
    private final Config config;
    private final DefaultSyncErrorHandler errorHandler;
    private final boolean requiresLogging;
    private final String loggingFilePath;

    private FileSyncConfig(Builder builder) {
        this.machineName = builder.machineName;
        this.sameMachine = builder.sameMachine;
        this.config = builder.config;
        this.errorHandler = builder.errorHandler;
        this.requiresLogging = builder.requiresLogging;
        this.loggingFilePath = builder.loggingFilePath;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getMachineName() {
        return machineName;
    }

    public boolean isSameMachine() {
        return sameMachine;
    }

    public Config getConfig() {
        return config;
    }

    public DefaultSyncErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public boolean isRequiresLogging() {
        return requiresLogging;
    }

    public String getLoggingFilePath() {
        return loggingFilePath;
    }

    public static class Builder {
        private String machineName;
        private boolean sameMachine;
        private Config config;
        private DefaultSyncErrorHandler errorHandler = new DefaultSyncErrorHandler();
        private boolean requiresLogging;
        private String loggingFilePath;

        public Builder machineName(String machineName) {
            this.machineName = machineName;
            return this;
        }

        public Builder isSameMachine(boolean sameMachine) {
            this.sameMachine = sameMachine;
            return this;
        }

        public Builder config(Config config) {
            this.config = config;
            return this;
        }

        public Builder errorHandler(DefaultSyncErrorHandler errorHandler) {
            this.errorHandler = errorHandler;
            return this;
        }

        public Builder requiresLogging(boolean requiresLogging) {
            this.requiresLogging = requiresLogging;
            return this;
        }

        public Builder loggingFilePath(String loggingFilePath) {
            this.loggingFilePath = loggingFilePath;
            return this;
        }

        public FileSyncConfig build() {
            return new FileSyncConfig(this);
        }
    }
}
