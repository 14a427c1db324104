// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.component.config.entity;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class NodeCredential {
    private Long id;
    private String username;
    private String password;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    protected NodeCredential(NodeCredentialBuilder b) {
        this.id = b.id;
        this.username = b.username;
        this.password = b.password;
    }

    public static NodeCredentialBuilder builder() {
        return new NodeCredentialBuilder();
    }

    public static class NodeCredentialBuilder {
        private Long id;
        private String username;
        private String password;

        public NodeCredentialBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public NodeCredentialBuilder username(String username) {
            this.username = username;
            return this;
        }

        public NodeCredentialBuilder password(String password) {
            this.password = password;
            return this;
        }

        public NodeCredential build() {
            return new NodeCredential(this);
        }
    }
}
