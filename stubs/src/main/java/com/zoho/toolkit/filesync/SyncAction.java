// Stand-in for the maker's toolkit library.
package com.zoho.toolkit.filesync;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public enum SyncAction {
    PUSH, PULL
}
