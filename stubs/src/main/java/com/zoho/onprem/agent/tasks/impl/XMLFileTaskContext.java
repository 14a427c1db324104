// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.agent.tasks.impl;

import com.zoho.onprem.agent.tasks.TaskContext;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public class XMLFileTaskContext implements TaskContext {
    private String filePath;
    private String elementTag;
    private Map<String, String> keyValueMap;
    private Map<String, String> matchingAttributeMap;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getElementTag() {
        return elementTag;
    }

    public void setElementTag(String elementTag) {
        this.elementTag = elementTag;
    }

    public Map<String, String> getKeyValueMap() {
        return keyValueMap;
    }

    public void setKeyValueMap(Map<String, String> keyValueMap) {
        this.keyValueMap = keyValueMap;
    }

    public Map<String, String> getMatchingAttributeMap() {
        return matchingAttributeMap;
    }

    public void setMatchingAttributeMap(Map<String, String> matchingAttributeMap) {
        this.matchingAttributeMap = matchingAttributeMap;
    }

    protected XMLFileTaskContext(XMLFileTaskContextBuilder b) {
        this.filePath = b.filePath;
        this.elementTag = b.elementTag;
        this.keyValueMap = b.keyValueMap;
        this.matchingAttributeMap = b.matchingAttributeMap;
    }

    public static XMLFileTaskContextBuilder builder() {
        return new XMLFileTaskContextBuilder();
    }

    public static class XMLFileTaskContextBuilder {
        private String filePath;
        private String elementTag;
        private Map<String, String> keyValueMap;
        private Map<String, String> matchingAttributeMap;

        public XMLFileTaskContextBuilder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public XMLFileTaskContextBuilder elementTag(String elementTag) {
            this.elementTag = elementTag;
            return this;
        }

        public XMLFileTaskContextBuilder keyValueMap(Map<String, String> keyValueMap) {
            this.keyValueMap = keyValueMap;
            return this;
        }

        public XMLFileTaskContextBuilder matchingAttributeMap(Map<String, String> matchingAttributeMap) {
            this.matchingAttributeMap = matchingAttributeMap;
            return this;
        }

        public XMLFileTaskContext build() {
            return new XMLFileTaskContext(this);
        }
    }
}
