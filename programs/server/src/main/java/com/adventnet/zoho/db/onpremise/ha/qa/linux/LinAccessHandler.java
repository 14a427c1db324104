/*
 * Makes sure the current user can log in to a peer host over SSH with a key instead of a password.
 * The interactive setupSSH reads the user, host and port from the console and passes them to the
 * overload, which first probes with a key-only ssh command. Only when that probe fails does it ask
 * for the peer password, create an RSA key pair under ~/.ssh if none exists, copy the public key
 * over with sshpass and ssh-copy-id, and probe once more. Every message goes to the shared logger,
 * and printLog also echoes it to the console.
 */
package com.adventnet.zoho.db.onpremise.ha.qa.linux;

import com.adventnet.tools.prevalent.ConsoleOut;
import com.adventnet.zoho.db.onpremise.ha.qa.HAAccessUtil;
import com.adventnet.zoho.db.onpremise.ha.qa.HAQALogger;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinAccessHandler {
    private static final Logger LOGGER = HAQALogger.getLogger();
    /**
     * Taken from the SERVER_HOME environment variable when it is set, otherwise from the
     * server.home system property, so it stays null if neither exists.
     */
    private static final String SERVER_HOME ;

    static {
        SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    }

    public static void setupSSH() {
        String user = HAAccessUtil.getInputFromConsole("Enter the SSH user: ");
        String host = HAAccessUtil.getInputFromConsole("Enter the SSH host: ");
        // A blank answer keeps port 22; any other text goes to Integer.parseInt, so a non-numeric
        // entry throws NumberFormatException here.
        String sshPortStr = HAAccessUtil.getInputFromConsole("Enter the SSH port(Default port - 22): ");
        int sshPort = 22;
        if(!sshPortStr.isEmpty()){
            sshPort = Integer.parseInt(sshPortStr);
        }
        setupSSH(user, host, sshPort);
    }
    public static void setupSSH(String user, String host, int sshPort){
        if(trySSHConnection(user, sshPort, host)){
            printLog("SSH Connection to "+host+" already exists", true);
        } else {
            printLog("SSH Connection to "+host+" failed. Generating and deploying key", true);
            printLog("Enter the peer machine password", true);
            String password = HAAccessUtil.getInputFromConsole("Enter the password: ", true);
            generateAndDeployKey(host, sshPort, user, password);
            if(trySSHConnection(user, sshPort, host)){
                printLog("SSH Connection to successful. HOST : "+host, true);
            } else {
                printLog("SSH Connection failed even after key deployment. HOST : "+host, true);
            }
        }
    }
    public static boolean trySSHConnection(String user, int port, String host){
        // Listing only publickey stops ssh from falling back to a password prompt, so exit code 0
        // means key login works.
        String command = String.format("ssh -o PreferredAuthentications=publickey  -p %d %s@%s echo Connected", port, user, host);
        Process process = HAAccessUtil.executeCommandAndReturnProcess(command, "SSH Connection Test");
        return process.exitValue()==0;
    }
    private static void generateAndDeployKey(String host, int port, String user, String password){
        String privateKeyPath = System.getProperty("user.home")+"/.ssh/id_rsa";

        String publicKeyPath = privateKeyPath+".pub";

        // An existing key is reused rather than overwritten; a new one is made without a
        // passphrase so later logins need no prompt.
        if(Paths.get(privateKeyPath).toFile().exists()){
            printLog("Private key already exists at: "+privateKeyPath, true);
        } else {
            String keygenCommand = "ssh-keygen -t rsa -b 2048 -f "+privateKeyPath+" -N ''";
            HAAccessUtil.executeCommand(keygenCommand, "Key Generation");
            printLog("Generated private key at: "+privateKeyPath, true);
        }
        //copy to remote
        if(runSshCopyId(password, port, publicKeyPath, user, host)){
            printLog("Deployed public key to: "+user+"@"+host+":"+publicKeyPath, true);
        } else {
            printLog("Deployment failed", true);
        }
    }

    private static boolean runSshCopyId(String password, int port, String publicKeyPath, String user, String host){
        // The arguments go straight to the process, not through a shell. sshpass -e reads the
        // password from the SSHPASS variable set below, and inheritIO sends ssh-copy-id's output
        // to the console.
        ProcessBuilder builder = new ProcessBuilder("sshpass", "-e", "ssh-copy-id", "-o", "StrictHostKeyChecking=no",
                "-p", String.valueOf(port), "-i", publicKeyPath, user + "@" + host);
        builder.environment().put("SSHPASS", password);
        builder.inheritIO();
        try {
            return builder.start().waitFor() == 0;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Key Deployment failed", e);
            return false;
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since the thrown InterruptedException cleared it, so
            // callers can still see the interruption.
            Thread.currentThread().interrupt();
            LOGGER.log(Level.SEVERE, "Key Deployment interrupted", e);
            return false;
        }
    }

    private static void printLog(String message, boolean printInConsole){
        LOGGER.log(Level.INFO, message);
        if(printInConsole)
            ConsoleOut.println(message);
    }
}
