// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.common.component.cleanup;

import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.FileUtils;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Deletes files and directories given relative to the server home. */
public class CleanupFilesImpl {
    private List<Path> relativeCleanupFileList;

    public List<Path> getRelativeCleanupFileList() {
        return relativeCleanupFileList;
    }

    public void setRelativeCleanupFileList(List<Path> relativeCleanupFileList) {
        this.relativeCleanupFileList = relativeCleanupFileList;
    }

    protected CleanupFilesImpl(CleanupFilesImplBuilder b) {
        this.relativeCleanupFileList = b.relativeCleanupFileList;
    }

    public static CleanupFilesImplBuilder builder() {
        return new CleanupFilesImplBuilder();
    }

    public static class CleanupFilesImplBuilder {
        private List<Path> relativeCleanupFileList;

        public CleanupFilesImplBuilder relativeCleanupFileList(List<Path> relativeCleanupFileList) {
            this.relativeCleanupFileList = relativeCleanupFileList;
            return this;
        }

        public CleanupFilesImpl build() {
            return new CleanupFilesImpl(this);
        }
    }

    public void execute() {
        for (Path relative : relativeCleanupFileList) {
            try {
                FileUtils.deleteDirectory(PCUtil.getServerHome().resolve(relative));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
