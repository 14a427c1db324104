// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.TaskContext;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class EntityRegisterTaskContext implements TaskContext {
    private Object entity;
    private String serializedFileRelativePath;

    public Object getEntity() {
        return entity;
    }

    public void setEntity(Object entity) {
        this.entity = entity;
    }

    public String getSerializedFileRelativePath() {
        return serializedFileRelativePath;
    }

    public void setSerializedFileRelativePath(String serializedFileRelativePath) {
        this.serializedFileRelativePath = serializedFileRelativePath;
    }

    protected EntityRegisterTaskContext(EntityRegisterTaskContextBuilder b) {
        this.entity = b.entity;
        this.serializedFileRelativePath = b.serializedFileRelativePath;
    }

    public static EntityRegisterTaskContextBuilder builder() {
        return new EntityRegisterTaskContextBuilder();
    }

    public static class EntityRegisterTaskContextBuilder {
        private Object entity;
        private String serializedFileRelativePath;

        public EntityRegisterTaskContextBuilder entity(Object entity) {
            this.entity = entity;
            return this;
        }

        public EntityRegisterTaskContextBuilder serializedFileRelativePath(String serializedFileRelativePath) {
            this.serializedFileRelativePath = serializedFileRelativePath;
            return this;
        }

        public EntityRegisterTaskContext build() {
            return new EntityRegisterTaskContext(this);
        }
    }
}
