// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.license;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** Handles a licence request sent to a node; files listed by the subclass are removed on downgrade. */
public abstract class AbstractLicenseReqProcessor {

    protected List<Path> getFilesToDelete() {
        return Collections.emptyList();
    }

    public void deleteFiles() throws IOException {
        for (Path p : getFilesToDelete()) {
            Files.deleteIfExists(p);
        }
    }
}
