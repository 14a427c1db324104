package com.adventnet.adimport.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Which directory attribute fills which user field. The defaults can be changed in
 * conf/AD/ADMapping.properties (field=attribute); the mapping is read once, on first use.
 */
public final class ADMappingUtil {

    private static final Logger LOGGER = Logger.getLogger(ADMappingUtil.class.getName());
    private static ADMappingUtil instance;

    private final Map<String, String> fieldToAttribute = new LinkedHashMap<>();

    private ADMappingUtil() {
        fieldToAttribute.put("FULL_NAME", "displayName");
        fieldToAttribute.put("FIRST_NAME", "givenName");
        fieldToAttribute.put("MIDDLE_NAME", "middleName");
        fieldToAttribute.put("LAST_NAME", "sn");
        fieldToAttribute.put("LOGIN_NAME", "sAMAccountName");
        fieldToAttribute.put("EMAIL_ID", "mail");
        Path file = Paths.get(System.getProperty("server.home", "."), "conf", "AD", "ADMapping.properties");
        if (Files.exists(file)) {
            Properties props = new Properties();
            try (Reader reader = Files.newBufferedReader(file)) {
                props.load(reader);
                props.stringPropertyNames().forEach(field -> fieldToAttribute.put(field, props.getProperty(field).trim()));
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Unable to read the directory attribute mapping; the defaults are used", e);
            }
        }
    }

    public static synchronized ADMappingUtil getInstance() {
        if (instance == null) {
            instance = new ADMappingUtil();
        }
        return instance;
    }

    public Map<String, String> getFieldToAttributeMap() {
        return Collections.unmodifiableMap(fieldToAttribute);
    }
}
