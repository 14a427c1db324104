// Stand-in for the maker's framework utilities.
package com.zoho.framework.utils;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Accepts the files whose names start with a prefix and end with a suffix; a null one accepts any. */
public class FileNameFilter implements FilenameFilter {

    private final String prefix;
    private final String suffix;

    public FileNameFilter(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return (prefix == null || name.startsWith(prefix)) && (suffix == null || name.endsWith(suffix));
    }
}
