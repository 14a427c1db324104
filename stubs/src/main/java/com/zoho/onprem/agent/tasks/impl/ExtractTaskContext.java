// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.TaskContext;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class ExtractTaskContext implements TaskContext {
    private String archiveFileName;
    private String archiveRelativeFilePath;

    public String getArchiveFileName() {
        return archiveFileName;
    }

    public void setArchiveFileName(String archiveFileName) {
        this.archiveFileName = archiveFileName;
    }

    public String getArchiveRelativeFilePath() {
        return archiveRelativeFilePath;
    }

    public void setArchiveRelativeFilePath(String archiveRelativeFilePath) {
        this.archiveRelativeFilePath = archiveRelativeFilePath;
    }

    protected ExtractTaskContext(ExtractTaskContextBuilder b) {
        this.archiveFileName = b.archiveFileName;
        this.archiveRelativeFilePath = b.archiveRelativeFilePath;
    }

    public static ExtractTaskContextBuilder builder() {
        return new ExtractTaskContextBuilder();
    }

    public static class ExtractTaskContextBuilder {
        private String archiveFileName;
        private String archiveRelativeFilePath;

        public ExtractTaskContextBuilder archiveFileName(String archiveFileName) {
            this.archiveFileName = archiveFileName;
            return this;
        }

        public ExtractTaskContextBuilder archiveRelativeFilePath(String archiveRelativeFilePath) {
            this.archiveRelativeFilePath = archiveRelativeFilePath;
            return this;
        }

        public ExtractTaskContext build() {
            return new ExtractTaskContext(this);
        }
    }
}
