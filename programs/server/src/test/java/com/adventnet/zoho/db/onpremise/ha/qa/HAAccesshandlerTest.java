package com.adventnet.zoho.db.onpremise.ha.qa;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HAAccesshandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * On Linux the tool asks for the peer's SSH user, host and port on its terminal (a pseudo-terminal made by script(1)
     * here); a peer that refuses the key makes it generate the user's key pair and try to deploy it, and it says that the
     * connection still fails.
     */
    @Test
    public void anUnreachablePeerGetsAFreshKeyPairAndTheToolReportsTheFailure() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        File userHome = tmp.newFolder("user");
        new File(userHome, ".ssh").mkdir();
        File out = tmp.newFile("console.txt");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        ProcessBuilder pb = new ProcessBuilder("script", "-qec", java + " -Duser.home=" + userHome + " -Dserver.home=" + tmp.getRoot()
                + " -cp \"$CP\" " + HAAccesshandler.class.getName(), "/dev/null").redirectOutput(out).redirectErrorStream(true);
        pb.environment().put("CP", System.getProperty("java.class.path"));
        pb.environment().remove("SERVER_HOME");
        Process p = pb.start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(("zdb\n127.0.0.1\n" + closedPort + "\nsecret\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
            p.waitFor();
        }
        String console = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(console, new File(userHome, ".ssh/id_rsa").exists() && new File(userHome, ".ssh/id_rsa.pub").exists());
        assertTrue(console, console.contains("SSH Connection failed even after key deployment. HOST : 127.0.0.1"));
        assertTrue(new String(Files.readAllBytes(tmp.getRoot().toPath().resolve("logs/ha_access.log")), StandardCharsets.UTF_8).contains("Deployment failed"));
    }

    /**
     * The Windows permissions' default account (an empty user name) is the one that runs the tool, also on a workgroup
     * machine: the validation of the tool's third choice names that account, not every user (the folder's listing
     * fails here, as no icacls answers).
     */
    @Test
    public void anEmptyUserOnAWorkgroupMachineMeansTheToolsOwnAccount() throws Exception {
        File check = tmp.newFile("Check.java");
        Files.write(check.toPath(), ("class Check { public static void main(String[] a) { System.out.println("
                + "com.adventnet.zoho.db.onpremise.ha.qa.windows.WinAccessHandler.validateHAPermissions(\"\", \"\")); } }").getBytes(StandardCharsets.UTF_8));
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + tmp.getRoot(), check.getPath())
                .redirectErrorStream(true);
        pb.environment().put("USERDOMAIN", "WORKGROUP");
        pb.environment().put("USERNAME", "operator");
        pb.environment().remove("SERVER_HOME");
        Process p = pb.start();
        String console = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        assertTrue(console, console.contains("Folder don't have full control permissions for user operator\n"));
        assertTrue(console, console.endsWith("false\n"));
    }
}
