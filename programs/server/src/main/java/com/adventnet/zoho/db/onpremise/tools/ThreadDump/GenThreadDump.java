/*
 * Writes a text dump of every live thread's stack to logs/ThreadDump.txt under the working
 * directory, appending to earlier dumps. main snapshots the stacks, writeThreadDumpToFile opens
 * the shared static writer, and genThreadDump formats one block per thread between START and
 * FINISH banners.
 */
package com.adventnet.zoho.db.onpremise.tools.ThreadDump;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GenThreadDump {
    /**
     * Static writer reassigned by each writeThreadDumpToFile call and closed in its finally block;
     * genThreadDump receives it as a parameter.
     */
    private static FileWriter writer;
    private static Logger logger = Logger.getLogger(GenThreadDump.class.getName());

    public static void main(String[] args) throws IOException {
        File f = new File(System.getProperty("user.dir") + File.separator + 
                          "logs" + File.separator + "ThreadDump.txt");
        // Stacks are captured once here, but thread names, priorities and states are read later
        // while writing, so a printed state may differ from its captured stack.
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
        writeThreadDumpToFile(map, f);

    }

    public static void genThreadDump(Map<Thread, StackTraceElement[]> map,
                                     FileWriter writer) throws IOException {
        writer.write("----------------------------START-----------------------------------------\n");
        writer.write("Generating Thread-Dump At:" + new Date().toString() + 
                     "\n");
        writer.write("--------------------------------------------------------------------------\n");
        for (Map.Entry<Thread, StackTraceElement[]> m : map.entrySet()) {
            Thread t = m.getKey();
            StackTraceElement[] elem = map.get(t);
            // Each thread header reads like "main" Priority=5 Thread Id=1 RUNNABLE, followed by
            // one indented "at" line per stack frame.
            writer.write("\"" + t.getName() + "\"");
            writer.write(" Priority=" + t.getPriority());
            writer.write(" Thread Id=" + t.getId());
            Thread.State s = t.getState();
            String state = null;
            // Covers all six Thread.State values, so state is never null; TIMED_WAITING is printed
            // as "TIME WAITING".
            switch (s) {
            case NEW:
                state = "NEW";
                break;
            case BLOCKED:
                state = "BLOCKED";
                break;
            case RUNNABLE:
                state = "RUNNABLE";
                break;
            case TERMINATED:
                state = "TERMINATED";
                break;
            case TIMED_WAITING:
                state = "TIME WAITING";
                break;
            case WAITING:
                state = "WAITING";
                break;
            }
            writer.write(" " + state + "\n");
            for (int i = 0; i < elem.length; i++) {
                writer.write("  at ");
                writer.write(elem[i].toString());
                writer.write("\n");
            }
            writer.write("--------------------------------------------------------------------------\n");
        }
        writer.write("----------------------------FINISH----------------------------------------\n");
        writer.write("Generated Thread-Dump At:" + new Date().toString() + 
                     "\n");
        writer.write("--------------------------------------------------------------------------\n");
    }

    public static void writeThreadDumpToFile(Map<Thread, StackTraceElement[]> map,
                                             File f) throws IOException {
        try {
            // Append mode keeps earlier dumps; the error text in the catch block goes through this
            // same writer into the dump file, and a failure there propagates after finally closes
            // it.
            writer = new FileWriter(f, true);
            if (!f.exists()) {
                f.createNewFile();
            }
            genThreadDump(map, writer);
        } catch (IOException e) {
            if (writer != null) {
                writer.write("Error during reading/writing\n");
            }
            logger.log(Level.SEVERE, "Error during writing to file", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
