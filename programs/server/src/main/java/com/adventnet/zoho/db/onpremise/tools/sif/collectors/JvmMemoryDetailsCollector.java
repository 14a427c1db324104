/*
 * Prints JVM heap details as key and value rows padded to 20 characters. Failures are written to
 * the stream as an error line rather than thrown.
 */
package com.adventnet.zoho.db.onpremise.tools.sif.collectors;

import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.onpremise.tools.sif.SupportInfoCollector;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.Properties;

/**
 * Collects JVM memory and heap usage details
 */
public class JvmMemoryDetailsCollector implements SupportInfoCollector {

    @Override
    public void collect(PrintStream printer, Connection connection, boolean isServerDown) {
        try {
            printer.println("\n***************************JAVA HEAP MEMORY DETAILS:***************************");

            Properties jvmDetails = ZROPSupportUtil.getJVMDetails();
            jvmDetails.forEach((key, value) -> printer.format("%-20s%s%n", key, value));
        } catch (Exception e) {
            printer.println("Error collecting JVM memory details: " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return "JVM Memory Details";
    }

    /**
     * Returns false, declaring that this collector does not apply when the server is down.
     */
    @Override
    public boolean isApplicableWhenServerDown() {
        return false;
    }
}
