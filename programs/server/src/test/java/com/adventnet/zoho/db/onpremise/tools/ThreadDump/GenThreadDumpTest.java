package com.adventnet.zoho.db.onpremise.tools.ThreadDump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenThreadDumpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainAppendsADumpOfTheRunningThreadsToLogsThreadDump() throws Exception {
        File logs = tmp.newFolder("logs");
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", tmp.getRoot().getPath());
        try {
            GenThreadDump.main(new String[0]);
            GenThreadDump.main(new String[0]);
        } finally {
            System.setProperty("user.dir", userDir);
        }
        String dump = new String(Files.readAllBytes(new File(logs, "ThreadDump.txt").toPath()));
        assertEquals(2, dump.split("-START-", -1).length - 1);
        assertTrue(dump.contains("\"" + Thread.currentThread().getName() + "\" Priority="));
        assertTrue(dump.contains(GenThreadDumpTest.class.getName() + ".mainAppends"));
    }
}
