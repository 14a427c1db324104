// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync.rsync;

import com.zoho.toolkit.filesync.internal.Config;

/** rsync over SSH as the given user (with SSH keys: this tool passes no password). */
public class RsyncConfig implements Config {

    private final String username;
    private final boolean useCredentials;

    private RsyncConfig(Builder builder) {
        this.username = builder.username;
        this.useCredentials = builder.useCredentials;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public boolean isUseCredentials() {
        return useCredentials;
    }

    public static class Builder {
        private String username;
        private boolean useCredentials;

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder useCredentials(boolean useCredentials) {
            this.useCredentials = useCredentials;
            return this;
        }

        public RsyncConfig build() {
            return new RsyncConfig(this);
        }
    }
}
