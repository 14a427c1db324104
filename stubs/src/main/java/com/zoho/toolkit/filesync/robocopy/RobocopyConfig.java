// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync.robocopy;

import com.zoho.toolkit.filesync.internal.Config;

/** robocopy through a Windows share of the other machine, connected with credentials when asked. */
public class RobocopyConfig implements Config {

    private final String shareName;
    private final RobocopyLog robocopyLog;
    private final boolean useCredentials;
    private final String username;
    private final char[] password;

    private RobocopyConfig(Builder builder) {
        this.shareName = builder.shareName;
        this.robocopyLog = builder.robocopyLog;
        this.useCredentials = builder.useCredentials;
        this.username = builder.username;
        this.password = builder.password;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getShareName() {
        return shareName;
    }

    public RobocopyLog getRobocopyLog() {
        return robocopyLog;
    }

    @Override
    public boolean isUseCredentials() {
        return useCredentials;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public char[] getPassword() {
        return password;
    }

    public static class Builder {
        private String shareName;
        private RobocopyLog robocopyLog = RobocopyLog.NONE;
        private boolean useCredentials;
        private String username;
        private char[] password;

        public Builder shareName(String shareName) {
            this.shareName = shareName;
            return this;
        }

        public Builder requiresRobocopyLogging(RobocopyLog robocopyLog) {
            this.robocopyLog = robocopyLog;
            return this;
        }

        public Builder useCredentials(boolean useCredentials) {
            this.useCredentials = useCredentials;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(char[] password) {
            this.password = password;
            return this;
        }

        public RobocopyConfig build() {
            return new RobocopyConfig(this);
        }
    }
}
