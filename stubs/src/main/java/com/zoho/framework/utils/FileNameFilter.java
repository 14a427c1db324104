// Stand-in for the maker's framework utilities.
package com.zoho.framework.utils;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Accepts the files whose names match a regular expression. */
public class FileNameFilter implements FilenameFilter {

    private final java.util.regex.Pattern pattern;

    public FileNameFilter(String regex) {
        this.pattern = java.util.regex.Pattern.compile(regex);
    }

    @Override
    public boolean accept(File dir, String name) {
        return pattern.matcher(name).matches();
    }
}
