package com.adventnet.zoho.db.onpremise.ha.mergeutil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Makes the target hold exactly the source's keys. Existing line order and comment lines in the
 * target are kept.
 */
public class PropertiesConfigMerger implements ConfigMerger {

    @Override
    public void merge(String sourceConfigPath, String targetConfigPath, Set<String> excludeKeys) throws IOException {
        Properties sourceConfigProperties = new Properties();
        Properties targetConfigProperties = new Properties();

        try (FileReader sourceConfigReader = new FileReader(sourceConfigPath)) {
            sourceConfigProperties.load(sourceConfigReader);
        }

        try (FileReader targetConfigReader = new FileReader(targetConfigPath)) {
            targetConfigProperties.load(targetConfigReader);
        }

        // Remove keys in target that are not present in source
        targetConfigProperties.keySet().removeIf(key -> !sourceConfigProperties.containsKey(key));

        for (String key : sourceConfigProperties.stringPropertyNames()) {
            if (!excludeKeys.contains(key)) {  // Copy source values for keys not in the exclude list
                targetConfigProperties.setProperty(key, sourceConfigProperties.getProperty(key));
            }
        }

        // The file on disk still holds the unmerged target at this point, so its lines set the
        // order for the rewrite.
        maintainOrderAndSave(targetConfigPath, targetConfigProperties);
    }

    /**
     * Rewrites the file from the given properties. Known keys stay in their old position, dropped
     * keys lose their line, and new keys are appended at the end.
     */
    private void maintainOrderAndSave(String filePath, Properties properties) throws IOException {
        List<String> existingLines = new ArrayList<>();
        Set<String> existingKeys = new HashSet<>();

        // Read existing file and keep track of keys
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                existingLines.add(line);
                // Only lines whose very first character is '#' count as comments. Blank lines,
                // comments and lines without '=' are copied unchanged.
                if (!line.trim().isEmpty() && !line.startsWith("#")) {  // Ignore comments and empty lines
                    String[] splitLine = line.split("=", 2);
                    if (splitLine.length >= 2) {  // Only lines containing '=' hold a key
                        existingKeys.add(splitLine[0].trim());
                    }
                }
            }
        }

        StringBuilder newContent = new StringBuilder();

        // Preserve order and update existing entries with new values
        for (String line : existingLines) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {  // Ignore comments and empty lines
                String[] splitLine = line.split("=", 2);
                if (splitLine.length >= 2) {  // Only lines containing '=' hold a key
                    String key = splitLine[0].trim();
                    if (properties.containsKey(key)) {
                        // Spacing around '=' is normalised, e.g. "a = 1" becomes "a=2".
                        line = key + "=" + escape(properties.getProperty(key));  // Update value from the updated properties
                    } else {
                        continue;  // Skip lines with keys that are not in the updated properties
                    }
                }
            }
            newContent.append(line).append(System.lineSeparator());
        }

        // Add any new keys from the updated properties that are not in the original file
        for (String key : properties.stringPropertyNames()) {
            if (!existingKeys.contains(key)) {
                newContent.append(key).append("=").append(escape(properties.getProperty(key))).append(System.lineSeparator());
            }
        }

        // Write the updated content back to the file
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
            writer.write(newContent.toString());
        }
    }

    /** The loaded value with its backslashes and line breaks escaped again, so that the next load reads it back unchanged. */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }
}
