/*
 * Grants, checks and removes Windows access to the server home folder for one account, using
 * icacls for folder rights and net share for a network share. All three public entry points build
 * the account name through getUser. setHAPermissions grants and verifies folder rights before it
 * shares the folder, and validateHAPermissions checks the rights first and then the share.
 * Commands run through HAAccessUtil, and their printed output is scanned line by line for plain
 * text matches.
 */
package com.adventnet.zoho.db.onpremise.ha.qa.windows;

import com.adventnet.tools.prevalent.ConsoleOut;
import com.adventnet.zoho.db.onpremise.ha.HASetup;
import com.adventnet.zoho.db.onpremise.ha.qa.HAAccessUtil;
import com.adventnet.zoho.db.onpremise.ha.qa.HAQALogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class WinAccessHandler {
    private static final Logger LOGGER = HAQALogger.getLogger();
    private static final String SERVER_HOME ;
    private static final String USER_DOMAIN;
    private static final String USER_NAME;
    private static final Boolean IS_DOMAIN_USER;

    static {
        // The SERVER_HOME environment variable takes precedence over the server.home system
        // property.
        SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
        USER_DOMAIN = System.getenv("USERDOMAIN");
        USER_NAME = System.getenv("USERNAME");
        // A missing or empty domain, or WORKGROUP in any letter case, marks the current account as
        // local, so getUser leaves out the domain prefix.
        IS_DOMAIN_USER = USER_DOMAIN != null && !USER_DOMAIN.isEmpty() && !USER_DOMAIN.equalsIgnoreCase("WORKGROUP");
    }

    /**
     * If the granted rights cannot be verified, setFolderPermissions throws a RuntimeException,
     * and the folder is then never shared.
     */
    public static void setHAPermissions(String domain, String user) throws IOException {
        setFolderPermissions(SERVER_HOME, getUser(domain, user), true);
        shareWindowsFolder(SERVER_HOME, HASetup.getWindowsShareName(), getUser(domain, user));
        printLog("permissions set for user: "+getUser(domain, user), true);
    }

    private static String getUser(String domain, String user) {
        if(user.isEmpty()){
             return IS_DOMAIN_USER ? USER_DOMAIN + "\\" + USER_NAME : USER_NAME;
        }
        if(domain.isEmpty()){
            return user;
        }
        return domain+"\\"+user;
    }

    /**
     * Any exception from the checks is logged and reported as false. The share check looks only
     * for the folder path in the share's output, not for the user.
     */
    public static Boolean validateHAPermissions(String domain, String user) {
        try {
            if(!validateFolderPermissions(SERVER_HOME, getUser(domain, user))) {
                printLog("Folder don't have full control permissions for user " + getUser(domain, user), true);
                return false;
            }
            if(!isFolderShared(SERVER_HOME, HASetup.getWindowsShareName())){
                printLog("Folder has not properly shared to user "+ getUser(domain, user), true);
                return false;
            }
            return true;
        } catch (Exception ex) {
            printLog("Error validating permissions: " + ex.getMessage(), false);
            return false;
        }
    }

    public static void revokeHAPermissions(String domain, String userName) {
        String user = getUser(domain, userName);
        revokeFolderPermissions(SERVER_HOME, user);
        // The whole share is deleted by name, whichever user it was granted to.
        revokeSharingPermissions(HASetup.getWindowsShareName());
        printLog("Revoked permissions for user: " + user, true);
    }

    private static void setFolderPermissions(String folderPath, String user, boolean recursive) throws IOException {
        printLog("Setting folder permissions for user: " + user + " in folder: " + folderPath, true);
        // (OI)(CI)F grants full control that new files and subfolders inherit. /T also applies the
        // grant to existing contents.
        String command = "icacls \"" + folderPath + "\" /grant \"" + user + "\":(OI)(CI)F" + (recursive ? " /T" : "");
        HAAccessUtil.executeCommand(command, "Setting folder permissions");

        if (!validateFolderPermissions(folderPath, user)) {
            printLog("Folder don't have full control permission for user: " + user, true);
            throw new RuntimeException("Folder don't have full control permission for user: " + user);
        }
    }

    private static void revokeFolderPermissions(String folderPath, String user) {
        printLog("Revoking folder permissions for user: " + user + " in folder: " + folderPath, true);
        String command = "icacls \"" + folderPath + "\" /remove \"" + user + "\"";
        HAAccessUtil.executeCommand(command, "Revoking folder permissions");
    }

    private static void revokeSharingPermissions(String shareName) {
        printLog("Revoking sharing permissions for share: " + shareName, true);
        String command = "net share " + shareName + " /delete";
        HAAccessUtil.executeCommand(command, "Revoking sharing permissions");
    }

    /**
     * The result is true if any one of the first ten directories checked shows full control for
     * the user, not only if all of them do. An error on one directory is logged and that directory
     * is skipped.
     */
    private static boolean validateFolderPermissions(String folderPath, String username) throws IOException {
        // The lambda below cannot assign a local variable, so the flag is held in a mutable
        // holder.
        AtomicBoolean hasFullControl = new AtomicBoolean(false);
        try (Stream<Path> paths = Files.walk(Paths.get(folderPath))) {
        // Files.walk yields the root folder first, so the root is always among the ten directories
        // checked.
        paths.filter(Files::isDirectory).limit(10).forEach(path -> {
            try {
                printLog("Validating folder permissions for folder: " + path, true);
                String command = "icacls \"" + path + "\"";
                Process process = HAAccessUtil.executeCommandAndReturnProcess(command, "Validating folder permissions");
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // This is a case-sensitive substring test on one icacls output line, which
                        // must contain both the account text and the full-control marker.
                        if (line.contains(username) && line.contains("(F)")) {
                            printLog("Folder permissions - Username match found : " + line, false);
                            hasFullControl.set(true);
                            break;
                        }
                    }
                } finally {
                    // The process is destroyed after its output is read, even when the read fails.
                    process.destroy();
                }
            } catch (Exception e) {
                printLog("Error validating folder permissions: " + e.getMessage(), false);
            }
        });
        }
        return hasFullControl.get();
    }

    private static void shareWindowsFolder(String folderPath, String shareName, String user) throws IOException {
        // A share with this name that already points at this folder is kept as it is.
        if (isFolderShared(folderPath, shareName)) {
            printLog("Folder " + folderPath + " already shared as " + shareName, true);
            return;
        }

        printLog("Sharing folder " + folderPath + " as " + shareName + " with user " + user, true);

        // Check if the share already exists
        String checkCommand = "net share ";
        // Lists every share on the machine to find out whether the name is already taken by
        // another path.
        Process checkProcess = HAAccessUtil.executeCommandAndReturnProcess(checkCommand, "Checking shared folders");
        boolean shareExists = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(checkProcess.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The name may match anywhere in a line, including inside another share's name or
                // path.
                if (line.contains(shareName)) {
                    shareExists = true;
                    break;
                }
            }
        } finally {
            checkProcess.destroy();
        }

        if (shareExists) {
            printLog("Share " + shareName + " already exists", true);
            printLog("Do you want to delete the existing share and create a new one? (Y/N)", true);

            // Blocks until a line arrives on standard input.
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            String response = br.readLine();

            // Any answer other than Y, including end of input (null), leaves the existing share in
            // place and returns without sharing.
            if ("Y".equalsIgnoreCase(response)) {
                // Delete the existing share
                String deleteCommand = "net share " + shareName + " /delete";
                HAAccessUtil.executeCommand(deleteCommand, "Deleting existing share");
            } else {
                return;
            }
        }

        // Create a new share (either delete and recreate, or new share)
        String shareCommand = "net share " + shareName + "=\"" + Paths.get(folderPath).normalize() + "\" /GRANT:\"" + user + "\",FULL";
        HAAccessUtil.executeCommand(shareCommand, "Sharing folder");
        printLog("Folder " + folderPath + " shared as " + shareName + " with user " + user, true);
    }

    private static boolean isFolderShared(String folderPath, String shareName) throws IOException {
        // The path is made absolute and normalized so that it can match the path text that net
        // share prints.
        String folderAbsolutePath = Paths.get(folderPath).toAbsolutePath().normalize().toString();
        String command = "net share " + shareName;
        Process process = HAAccessUtil.executeCommandAndReturnProcess(command, "Checking shared folders");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;

            while ((line = reader.readLine()) != null) {
                // Each output line is echoed to the console while the search goes on.
                printLog(line, true);
                if (line.contains(folderAbsolutePath)) {
                    return true;
                }
            }
        } finally {
            process.destroy();
        }

        return false;
    }

    /**
     * Every message is logged at INFO, and it also goes to the console only when the flag is set.
     */
    private static void printLog(String message, boolean printInConsole){
        LOGGER.log(Level.INFO, message);
        if(printInConsole)
            ConsoleOut.println(message);
    }
}
