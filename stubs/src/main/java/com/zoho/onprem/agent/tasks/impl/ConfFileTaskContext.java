// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.TaskContext;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class ConfFileTaskContext implements TaskContext {
    private String filePath;
    private Map<String, String> addOrUpdateList;
    private Map<String, String> searchAndReplaceList;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Map<String, String> getAddOrUpdateList() {
        return addOrUpdateList;
    }

    public void setAddOrUpdateList(Map<String, String> addOrUpdateList) {
        this.addOrUpdateList = addOrUpdateList;
    }

    public Map<String, String> getSearchAndReplaceList() {
        return searchAndReplaceList;
    }

    public void setSearchAndReplaceList(Map<String, String> searchAndReplaceList) {
        this.searchAndReplaceList = searchAndReplaceList;
    }

    protected ConfFileTaskContext(ConfFileTaskContextBuilder b) {
        this.filePath = b.filePath;
        this.addOrUpdateList = b.addOrUpdateList;
        this.searchAndReplaceList = b.searchAndReplaceList;
    }

    public static ConfFileTaskContextBuilder builder() {
        return new ConfFileTaskContextBuilder();
    }

    public static class ConfFileTaskContextBuilder {
        private String filePath;
        private Map<String, String> addOrUpdateList;
        private Map<String, String> searchAndReplaceList;

        public ConfFileTaskContextBuilder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public ConfFileTaskContextBuilder addOrUpdateList(Map<String, String> addOrUpdateList) {
            this.addOrUpdateList = addOrUpdateList;
            return this;
        }

        public ConfFileTaskContextBuilder searchAndReplaceList(Map<String, String> searchAndReplaceList) {
            this.searchAndReplaceList = searchAndReplaceList;
            return this;
        }

        public ConfFileTaskContext build() {
            return new ConfFileTaskContext(this);
        }
    }
}
