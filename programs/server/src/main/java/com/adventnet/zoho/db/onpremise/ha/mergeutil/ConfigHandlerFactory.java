/*
 * Maps a config file type to its merger class and builds a fresh merger for each request; only
 * properties files are registered.
 */
package com.adventnet.zoho.db.onpremise.ha.mergeutil;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class ConfigHandlerFactory {

    private static final Map<FileType, Class<? extends ConfigMerger>> MERGE_HANDLER_MAP = new HashMap<>();

    static {
        MERGE_HANDLER_MAP.put(FileType.PROPERTIES, PropertiesConfigMerger.class);
    }

    /**
     * An unregistered type throws UnsupportedOperationException naming its extension, and a merger
     * class that cannot be built through its no-argument constructor surfaces as a
     * RuntimeException.
     */
    public static ConfigMerger getMergeHandler(FileType fileType) throws UnsupportedOperationException {
    	Class<? extends ConfigMerger> handlerClass = MERGE_HANDLER_MAP.get(fileType);
        if (handlerClass == null) {
            throw new UnsupportedOperationException("File extension not supported: " + fileType.getFileExtension());
        }

        try {
            Constructor<? extends ConfigMerger> constructor = handlerClass.getDeclaredConstructor();
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Error creating handler instance", e);
        }
    }
}
