// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync.configurations;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public enum SyncOperation {
    COPY, MIRROR
}
