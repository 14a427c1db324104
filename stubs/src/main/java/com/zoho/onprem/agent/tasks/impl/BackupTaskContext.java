// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.TaskContext;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class BackupTaskContext implements TaskContext {
    private String relativeBackupDir;
    private List<String> relativeFileList;

    public String getRelativeBackupDir() {
        return relativeBackupDir;
    }

    public void setRelativeBackupDir(String relativeBackupDir) {
        this.relativeBackupDir = relativeBackupDir;
    }

    public List<String> getRelativeFileList() {
        return relativeFileList;
    }

    public void setRelativeFileList(List<String> relativeFileList) {
        this.relativeFileList = relativeFileList;
    }

    protected BackupTaskContext(BackupTaskContextBuilder b) {
        this.relativeBackupDir = b.relativeBackupDir;
        this.relativeFileList = b.relativeFileList;
    }

    public static BackupTaskContextBuilder builder() {
        return new BackupTaskContextBuilder();
    }

    public static class BackupTaskContextBuilder {
        private String relativeBackupDir;
        private List<String> relativeFileList;

        public BackupTaskContextBuilder relativeBackupDir(String relativeBackupDir) {
            this.relativeBackupDir = relativeBackupDir;
            return this;
        }

        public BackupTaskContextBuilder relativeFileList(List<String> relativeFileList) {
            this.relativeFileList = relativeFileList;
            return this;
        }

        public BackupTaskContext build() {
            return new BackupTaskContext(this);
        }
    }
}
