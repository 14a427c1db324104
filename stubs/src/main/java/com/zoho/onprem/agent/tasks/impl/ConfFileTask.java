// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.fw.pc.util.PCUtil;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Applies a {@link ConfFileTaskContext} to a properties file on this machine. */
public class ConfFileTask {
    private ConfFileTaskContext taskContext;

    public ConfFileTaskContext getTaskContext() {
        return taskContext;
    }

    public void setTaskContext(ConfFileTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    protected ConfFileTask(ConfFileTaskBuilder b) {
        this.taskContext = b.taskContext;
    }

    public static ConfFileTaskBuilder builder() {
        return new ConfFileTaskBuilder();
    }

    public static class ConfFileTaskBuilder {
        private ConfFileTaskContext taskContext;

        public ConfFileTaskBuilder taskContext(ConfFileTaskContext taskContext) {
            this.taskContext = taskContext;
            return this;
        }

        public ConfFileTask build() {
            return new ConfFileTask(this);
        }
    }

    /** Sets the add-or-update entries and rewrites values per the search-and-replace entries. */
    public void executeTask() throws IOException {
        Path file = PCUtil.getServerHome().resolve(taskContext.getFilePath());
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file)) {
                props.load(r);
            }
        }
        if (taskContext.getAddOrUpdateList() != null) {
            taskContext.getAddOrUpdateList().forEach(props::setProperty);
        }
        if (taskContext.getSearchAndReplaceList() != null) {
            for (String key : props.stringPropertyNames()) {
                String value = props.getProperty(key);
                for (Map.Entry<String, String> e : taskContext.getSearchAndReplaceList().entrySet()) {
                    value = value.replace(e.getKey(), e.getValue());
                }
                props.setProperty(key, value);
            }
        }
        Files.createDirectories(file.getParent());
        try (Writer w = Files.newBufferedWriter(file)) {
            props.store(w, null);
        }
    }
}
