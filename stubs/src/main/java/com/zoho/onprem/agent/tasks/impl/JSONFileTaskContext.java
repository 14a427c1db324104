// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.TaskContext;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class JSONFileTaskContext implements TaskContext {
    private String relativeFilePath;
    private Map<String, Object> updateMap;

    public String getRelativeFilePath() {
        return relativeFilePath;
    }

    public void setRelativeFilePath(String relativeFilePath) {
        this.relativeFilePath = relativeFilePath;
    }

    public Map<String, Object> getUpdateMap() {
        return updateMap;
    }

    public void setUpdateMap(Map<String, Object> updateMap) {
        this.updateMap = updateMap;
    }

    protected JSONFileTaskContext(JSONFileTaskContextBuilder b) {
        this.relativeFilePath = b.relativeFilePath;
        this.updateMap = b.updateMap;
    }

    public static JSONFileTaskContextBuilder builder() {
        return new JSONFileTaskContextBuilder();
    }

    public static class JSONFileTaskContextBuilder {
        private String relativeFilePath;
        private Map<String, Object> updateMap;

        public JSONFileTaskContextBuilder relativeFilePath(String relativeFilePath) {
            this.relativeFilePath = relativeFilePath;
            return this;
        }

        public JSONFileTaskContextBuilder updateMap(Map<String, ?> updateMap) {
            this.updateMap = updateMap == null ? null : new LinkedHashMap<>(updateMap);
            return this;
        }

        public JSONFileTaskContext build() {
            return new JSONFileTaskContext(this);
        }
    }
}
