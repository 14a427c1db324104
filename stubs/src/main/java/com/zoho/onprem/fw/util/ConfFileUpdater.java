// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Adds, updates and deletes entries of a properties file. */
public class ConfFileUpdater {

    private final Path filePath;
    private final Map<String, String> toUpdate;
    private final List<String> toDelete;

    private ConfFileUpdater(Path filePath, Map<String, String> toUpdate, List<String> toDelete) {
        this.filePath = filePath;
        this.toUpdate = toUpdate;
        this.toDelete = toDelete;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void doUpdate() {
        Properties props = new Properties();
        try {
            if (Files.exists(filePath)) {
                try (Reader r = Files.newBufferedReader(filePath)) {
                    props.load(r);
                }
            }
            toUpdate.forEach(props::setProperty);
            toDelete.forEach(props::remove);
            if (filePath.getParent() != null) {
                Files.createDirectories(filePath.getParent());
            }
            try (Writer w = Files.newBufferedWriter(filePath)) {
                props.store(w, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to update " + filePath, e);
        }
    }

    public static class Builder {
        private Path filePath;
        private final Map<String, String> toUpdate = new LinkedHashMap<>();
        private final List<String> toDelete = new ArrayList<>();

        public Builder filePath(Path filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder filePath(String filePath) {
            return filePath(Paths.get(filePath));
        }

        public Builder addProperty(String key, String value) {
            toUpdate.put(key, value);
            return this;
        }

        public Builder propertiesToUpdate(Map<String, String> values) {
            toUpdate.putAll(values);
            return this;
        }

        public Builder propertiesToDelete(Collection<String> keys) {
            toDelete.addAll(keys);
            return this;
        }

        public ConfFileUpdater build() {
            return new ConfFileUpdater(filePath, new LinkedHashMap<>(toUpdate), new ArrayList<>(toDelete));
        }
    }
}
