// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.ha;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class PCHANodeDetails {
    private Long id;
    private String ipAddress;
    private Integer mode;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Integer getMode() {
        return mode;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    protected PCHANodeDetails(PCHANodeDetailsBuilder b) {
        this.id = b.id;
        this.ipAddress = b.ipAddress;
        this.mode = b.mode;
    }

    public static PCHANodeDetailsBuilder builder() {
        return new PCHANodeDetailsBuilder();
    }

    public static class PCHANodeDetailsBuilder {
        private Long id;
        private String ipAddress;
        private Integer mode;

        public PCHANodeDetailsBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public PCHANodeDetailsBuilder ipAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public PCHANodeDetailsBuilder mode(Integer mode) {
            this.mode = mode;
            return this;
        }

        public PCHANodeDetails build() {
            return new PCHANodeDetails(this);
        }
    }

    public enum Mode {
        PRIMARY(1), STANDBY(2);

        private final int mode;

        Mode(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }
    }
}
