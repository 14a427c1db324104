package com.adventnet.zoho.db.onpremise.memory;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** The tool reads server.home once, when it loads: main's case runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeapSizeChangerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The machine has far more than 8 GB, so a quarter of it exceeds both caps. */
    @Test
    public void mainRaisesTheDefaultHeapToTwiceAndAnyOtherByOneStep() throws Exception {
        File bin = tmp.newFolder("bin");
        File wrapper = new File(tmp.newFolder("conf"), "wrapper_linux.conf");
        File runSh = new File(bin, "run.sh");
        Files.write(wrapper.toPath(), Arrays.asList("wrapper.java.initmemory=256", "wrapper.java.maxmemory=1024"));
        Files.write(runSh.toPath(), Arrays.asList("#!/bin/sh", "java -Xms256m -Xmx1536m -jar run.jar"));
        String home = System.getProperty("server.home");
        System.setProperty("server.home", tmp.getRoot().getPath());
        try {
            HeapSizeChanger.main(new String[0]);
        } finally {
            System.setProperty("server.home", home);
        }
        List<String> conf = Files.readAllLines(wrapper.toPath(), StandardCharsets.UTF_8);
        assertEquals("wrapper.java.maxmemory=2048 ", conf.get(1));
        assertEquals("java -Xms256m -Xmx2048m -jar run.jar ", Files.readAllLines(runSh.toPath()).get(1));
    }

    /** A wrapper configuration without the heap key gets the key with the size; a start script without -Xmx is left as it is. */
    @Test
    public void missingHeapKeyIsAddedToTheWrapperConfigurationOnly() throws Exception {
        File bin = tmp.newFolder("bin");
        File wrapper = new File(tmp.newFolder("conf"), "wrapper_linux.conf");
        File runSh = new File(bin, "run.sh");
        Files.write(wrapper.toPath(), Arrays.asList("wrapper.java.initmemory=256"));
        Files.write(runSh.toPath(), Arrays.asList("#!/bin/sh", "java -jar run.jar"));
        String binFolder = bin.getPath() + File.separator;
        HeapSizeChanger.changeInFile(binFolder, HeapSizeChanger.WRAPPER_MAX_SIZE_KEY, "2048", HeapSizeChanger.CONF_FILE_LOCATION_LINUX, true);
        HeapSizeChanger.changeInFile(binFolder, HeapSizeChanger.MAX_SIZE_KEY, "2048", "run.sh", false);
        assertEquals(Arrays.asList("wrapper.java.initmemory=256", "wrapper.java.maxmemory=2048"), Files.readAllLines(wrapper.toPath()));
        assertEquals(Arrays.asList("#!/bin/sh", "java -jar run.jar"), Files.readAllLines(runSh.toPath()));
    }
}
