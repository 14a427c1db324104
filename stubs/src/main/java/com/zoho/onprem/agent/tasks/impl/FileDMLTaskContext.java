// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.TaskContext;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class FileDMLTaskContext implements TaskContext {
    private List<String> relativeDeleteList;

    public List<String> getRelativeDeleteList() {
        return relativeDeleteList;
    }

    public void setRelativeDeleteList(List<String> relativeDeleteList) {
        this.relativeDeleteList = relativeDeleteList;
    }

    protected FileDMLTaskContext(FileDMLTaskContextBuilder b) {
        this.relativeDeleteList = b.relativeDeleteList;
    }

    public static FileDMLTaskContextBuilder builder() {
        return new FileDMLTaskContextBuilder();
    }

    public static class FileDMLTaskContextBuilder {
        private List<String> relativeDeleteList;

        public FileDMLTaskContextBuilder relativeDeleteList(List<String> relativeDeleteList) {
            this.relativeDeleteList = relativeDeleteList;
            return this;
        }

        public FileDMLTaskContext build() {
            return new FileDMLTaskContext(this);
        }
    }
}
