/*
 * Checks from a Linux machine whether a remote host accepts key-based SSH. validateRemoteAccess
 * passes straight to isSSHAccessible, which runs a key-only ssh echo through
 * HAAccessUtil.executeCommand and turns any thrown exception into false. testFileReadWrite
 * creates, reads and deletes a remote file as three separate ssh commands.
 */
package com.adventnet.zoho.db.onpremise.ha.qa.linux;

import com.adventnet.zoho.db.onpremise.ha.qa.HAAccessUtil;
import com.adventnet.zoho.db.onpremise.ha.qa.HAQALogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LinRemoteAccessHandler {
    private static final String SERVER_HOME ;

    static {
        // Uses the environment variable first, then the server.home system property.
        SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    }

    private static final Logger LOGGER = HAQALogger.getLogger();
    public static Boolean validateRemoteAccess(String remoteIP, String username) {
        // Validate SSH access and return the result
        return isSSHAccessible(remoteIP, username);
    }

    /**
     * A failure can come back as false from executeCommand or as an exception. Both end as false,
     * and the exception is only logged at INFO.
     */
    private static Boolean isSSHAccessible(String remoteHost, String username) {
        try {
            String command = String.format("ssh -o PreferredAuthentications=publickey %s@%s echo 'SSH Accessible'", username, remoteHost);
            return HAAccessUtil.executeCommand(command, "SSH Access Test");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "SSH Access Test failed: {0}", ex.getMessage());
            return false;
        }
    }

    /**
     * Each step runs only if the one before it succeeded. The first failure returns false;
     * otherwise the result is whether the delete succeeded.
     */
    private static boolean testFileReadWrite(String remoteHost, String username, String remoteFilePath) {
        try {

            // Write a file
            String createFileCommand = String.format("ssh %s@%s 'echo TestAccess > %s'", username, remoteHost, remoteFilePath);
            if (!HAAccessUtil.executeCommand(createFileCommand, "Creating test file")) {
                return false;
            }

            // Read the file
            String readFileCommand = String.format("ssh %s@%s 'cat %s'", username, remoteHost, remoteFilePath);
            if (!HAAccessUtil.executeCommand(readFileCommand, "Reading test file")) {
                return false;
            }

            // Delete the file
            String deleteFileCommand = String.format("ssh %s@%s 'rm %s'", username, remoteHost, remoteFilePath);
            return HAAccessUtil.executeCommand(deleteFileCommand, "Deleting test file");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "File operation failed: {0}", e.getMessage());
            return false;
        }
    }
}
