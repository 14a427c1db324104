package com.adventnet.zoho.db.onpremise.tools.HeapDump;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;

/**
 * Writes a heap dump (.hprof) of this server's JVM.
 */
public class HeapDumper {

    /**
     * @param filePath the file to write; it must not exist yet
     * @param live     true to dump only the objects still reachable (a full GC runs first)
     */
    public static void dumpHeap(String filePath, boolean live) throws IOException {
        HotSpotDiagnosticMXBean bean = ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
        bean.dumpHeap(filePath, live);
    }
}
