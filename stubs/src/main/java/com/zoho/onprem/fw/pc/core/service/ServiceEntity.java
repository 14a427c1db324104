// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.service;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

@Table(name = "PCService")
public class ServiceEntity implements Entity<Long> {
    @Column(name = "ID", isIdentifier = true) private Long id;
    @Column(name = "SERVICE_ORDER") private Long order;
    @Column(name = "IS_ENABLED") private boolean isEnabled;
    @Column(name = "SERVICE_NAME") private String serviceName;
    @Column(name = "CLASS_NAME") private String className;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    protected ServiceEntity(ServiceEntityBuilder b) {
        this.id = b.id;
        this.order = b.order;
        this.isEnabled = b.isEnabled;
        this.serviceName = b.serviceName;
        this.className = b.className;
    }

    public static ServiceEntityBuilder builder() {
        return new ServiceEntityBuilder();
    }

    public static class ServiceEntityBuilder {
        private Long id;
        private Long order;
        private boolean isEnabled;
        private String serviceName;
        private String className;

        public ServiceEntityBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public ServiceEntityBuilder order(Long order) {
            this.order = order;
            return this;
        }

        public ServiceEntityBuilder isEnabled(boolean isEnabled) {
            this.isEnabled = isEnabled;
            return this;
        }

        public ServiceEntityBuilder serviceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public ServiceEntityBuilder className(String className) {
            this.className = className;
            return this;
        }

        public ServiceEntity build() {
            return new ServiceEntity(this);
        }
    }
}
