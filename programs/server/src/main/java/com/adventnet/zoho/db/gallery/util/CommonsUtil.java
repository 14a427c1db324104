package com.adventnet.zoho.db.gallery.util;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CommonsUtil {
    private static final Logger LOGGER = Logger.getLogger(CommonsUtil.class.getName());

    /** The values joined by commas, e.g. [1, 2] gives "1,2". */
    public static String collectionToCSV(Collection<?> values) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /** The task's result, or the default value when it fails (the failure is logged). */
    public static <T> T computeGracefully(Callable<T> task, T defaultValue) {
        try {
            return task.call();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Computation failed, default value used", e); // No I18N
            return defaultValue;
        }
    }

    /** Today's date in the pattern, e.g. "dd_MM_yyyy". */
    public static String getCurrentDate(String pattern) {
        return LocalDate.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /** The names of the folders in dir whose name starts with prefix followed by "_". */
    public static List<String> getSimilarFolderNames(File dir, String prefix) {
        List<String> names = new ArrayList<String>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && file.getName().startsWith(prefix + "_")) {
                    names.add(file.getName());
                }
            }
        }
        return names;
    }

    /** The request attribute as text, or the default value when it is not set. */
    public static String getStringAttribute(ZDBRequest request, String name, String defaultValue) {
        Object value = request.getAttribute(name);
        return value == null ? defaultValue : value.toString();
    }
}
