// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.ssl;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

@Table(name = "PCSSL")
public class SSLEntity implements Entity<Long> {
    @Column(name = "ID", isIdentifier = true) private Long id;
    @Column(name = "NAME") private String name;
    @Column(name = "KEYSTORE_PATH") private String keystorePath;
    @Column(name = "KEYSTORE_CONTENT") private String keystoreContent;
    @Column(name = "KEYSTORE_PASS") private String keystorePass;
    @Column(name = "MODIFIED_TIME") private Long modifiedTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public void setKeystorePath(String keystorePath) {
        this.keystorePath = keystorePath;
    }

    public String getKeystoreContent() {
        return keystoreContent;
    }

    public void setKeystoreContent(String keystoreContent) {
        this.keystoreContent = keystoreContent;
    }

    protected SSLEntity(SSLEntityBuilder b) {
        this.id = b.id;
        this.name = b.name;
        this.keystorePath = b.keystorePath;
        this.keystoreContent = b.keystoreContent;
        this.keystorePass = b.keystorePass;
        this.modifiedTime = b.modifiedTime;
    }

    public static SSLEntityBuilder builder() {
        return new SSLEntityBuilder();
    }

    public static class SSLEntityBuilder {
        private Long id;
        private String name;
        private String keystorePath;
        private String keystoreContent;
        private String keystorePass;
        private Long modifiedTime;

        public SSLEntityBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public SSLEntityBuilder name(String name) {
            this.name = name;
            return this;
        }

        public SSLEntityBuilder keystorePath(String keystorePath) {
            this.keystorePath = keystorePath;
            return this;
        }

        public SSLEntityBuilder keystoreContent(String keystoreContent) {
            this.keystoreContent = keystoreContent;
            return this;
        }

        public SSLEntityBuilder keystorePass(String keystorePass) {
            this.keystorePass = keystorePass;
            return this;
        }

        public SSLEntityBuilder modifiedTime(Long modifiedTime) {
            this.modifiedTime = modifiedTime;
            return this;
        }

        public SSLEntity build() {
            return new SSLEntity(this);
        }
    }
}
