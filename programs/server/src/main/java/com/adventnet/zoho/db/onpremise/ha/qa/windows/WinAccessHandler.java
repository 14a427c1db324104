/*
 * Grants, checks and removes a user's Windows access to the server home folder through two
 * mechanisms: an icacls full-control grant and a `net share` network share. setHAPermissions
 * grants first, confirms the grant by reading icacls output, then creates the share only if it
 * does not already point at the folder. validateHAPermissions repeats both checks and turns any
 * exception into false, while revokeHAPermissions removes the grant and deletes the share. Every
 * entry point resolves the account through getUser and takes the share name from
 * getWindowsShareName. Each process whose output is read is closed through closeProcess.
 */
package com.adventnet.zoho.db.onpremise.ha.qa.windows;

import com.adventnet.tools.prevalent.ConsoleOut;
import com.adventnet.zoho.db.onpremise.ha.qa.HAAccessUtil;
import com.adventnet.zoho.db.onpremise.ha.qa.HAQALogger;
import com.adventnet.zoho.db.onpremise.server.util.InstallTxt;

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

    /**
     * The SERVER_HOME environment variable wins over the server.home system property, and the
     * field is null when neither is set.
     */
    private static final String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");

    private static final String USER_DOMAIN = System.getenv("USERDOMAIN");

    private static final String USER_NAME = System.getenv("USERNAME");

    /**
     * Only a non-empty domain other than WORKGROUP (compared ignoring case) counts as a domain
     * account. When no user is given, the account running the tool is chosen, with that domain
     * only for a domain account.
     */
    private static final Boolean IS_DOMAIN_USER = USER_DOMAIN != null && !USER_DOMAIN.isEmpty() && !USER_DOMAIN.equalsIgnoreCase("WORKGROUP");

    /**
     * The order matters: setFolderPermissions throws if its own icacls check fails, so no share is
     * created for an account that did not get the folder grant.
     */
    public static void setHAPermissions(String domain, String user) throws IOException {
        setFolderPermissions(SERVER_HOME, getUser(domain, user), true);
        shareWindowsFolder(SERVER_HOME, getWindowsShareName(), getUser(domain, user));
        printLog("permissions set for user: " + getUser(domain, user), true);
    }

    /**
     * With user "svc" and domain "CORP" this returns "CORP\svc", and with an empty domain it
     * returns "svc". When the user is empty, the domain argument is ignored and not checked. A
     * null user throws on isEmpty.
     */
    private static String getUser(String domain, String user) {
        if (user.isEmpty()) {
            return IS_DOMAIN_USER ? USER_DOMAIN + "\\" + USER_NAME : USER_NAME;
        }
        checkAccountName(user);
        if (domain.isEmpty()) {
            return user;
        } else {
            checkAccountName(domain);
            return domain + "\\" + user;
        }
    }

    /**
     * Each character below 0x20, and each of the listed punctuation marks, raises
     * IllegalArgumentException. An empty name passes. The names later sit inside double-quoted
     * icacls and net share arguments.
     */
    private static void checkAccountName(String name) {
        for (char c : name.toCharArray()) {
            if (c < 0x20 || "\"/\\[]:;|=,+*?<>".indexOf(c) >= 0) {
                throw new IllegalArgumentException("Invalid account name: " + name);
            }
        }
    }

    /**
     * The folder check runs first, and the share check runs only if it passes. The share check
     * compares the folder path only, not the user. An IllegalArgumentException from getUser is
     * caught here as well, so a bad name yields false.
     */
    public static Boolean validateHAPermissions(String domain, String user) {
        try {
            if (!validateFolderPermissions(SERVER_HOME, getUser(domain, user))) {
                printLog("Folder don't have full control permissions for user " + getUser(domain, user), true);
                return false;
            } else if (!isFolderShared(SERVER_HOME, getWindowsShareName())) {
                printLog("Folder has not properly shared to user " + getUser(domain, user), true);
                return false;
            }
            return true;
        } catch (Exception ex) {
            printLog("Error validating permissions: " + ex.getMessage(), false);
            return false;
        }
    }

    /**
     * Unlike validation, nothing is caught here, so an invalid account name propagates before any
     * command runs.
     */
    public static void revokeHAPermissions(String domain, String userName) {
        String user = getUser(domain, userName);
        revokeFolderPermissions(SERVER_HOME, user);
        revokeSharingPermissions(getWindowsShareName());
        printLog("Revoked permissions for user: " + user, true);
    }

    private static void setFolderPermissions(String folderPath, String user, boolean recursive) throws IOException {
        printLog("Setting folder permissions for user: " + user + " in folder: " + folderPath, true);
        // (OI)(CI) makes the grant inherit to files and subfolders, F is full control, and /T also
        // applies it to existing children. Example: icacls "C:\srv" /grant "CORP\svc":(OI)(CI)F
        // /T.
        String command = "icacls \"" + folderPath + "\" /grant \"" + user + "\":(OI)(CI)F" + (recursive ? " /T" : "");
        HAAccessUtil.executeCommand(command, "Setting folder permissions");

        // Validation
        if (!validateFolderPermissions(folderPath, user)) {
            // The throw is unchecked, so setHAPermissions stops here even though its signature
            // declares only IOException.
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
     * Files.walk visits the root first, so the root folder is always among the at most 10
     * directories inspected. One matching line in any of them is enough to return true.
     */
    private static boolean validateFolderPermissions(String folderPath, String username) throws IOException {
        AtomicBoolean hasFullControl = new AtomicBoolean(false);
        // An IOException from the walk itself propagates, whereas errors for a single directory
        // are logged and that directory is skipped.
        try (Stream<Path> directories = Files.walk(Paths.get(folderPath))) {
            directories.filter(entry -> Files.isDirectory(entry)).limit(10).forEach(path -> {
                try {
                    printLog("Validating folder permissions for folder: " + path, true);
                    String command = "icacls \"" + path + "\"";
                    Process process = HAAccessUtil.executeCommandAndReturnProcess(command, "Validating folder permissions");
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Check if the line contains the username and full control permission
                            if (line.contains(username) && line.contains("(F)")) {
                                printLog("Folder permissions - Username match found : " + line, false);
                                hasFullControl.set(true);
                                return;
                            }
                        }
                    } finally {
                        closeProcess(process);
                    }
                } catch (Exception e) {
                    printLog("Error validating folder permissions: " + e.getMessage(), false);
                }
            });
        }
        return hasFullControl.get();
    }

    private static void shareWindowsFolder(String folderPath, String shareName, String user) throws IOException {
        // If the share already maps to this folder, the method returns without changing anything,
        // whichever user that share was granted to.
        if (isFolderShared(folderPath, shareName)) {
            printLog("Folder " + folderPath + " already shared as " + shareName, true);
            return;
        }
        printLog("Sharing folder " + folderPath + " as " + shareName + " with user " + user, true);

        // check if share already exists:show current shared folders and check if
        // shareName exists
        String checkCommand = "net share ";
        // With no share name, net share lists all shares. This catches a share with the same name
        // that points at a different folder.
        Process checkProcess = HAAccessUtil.executeCommandAndReturnProcess(checkCommand, "Checking shared folders");
        boolean shareExists = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(checkProcess.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A line of the full share list whose first column is the name counts as an existing share.
                if (line.split("\\s+")[0].equalsIgnoreCase(shareName)) {
                    shareExists = true;
                    break;
                }
            }
        } finally {
            closeProcess(checkProcess);
        }

        if (shareExists) {
            printLog("Share " + shareName + " already exists", true);
            printLog("Do you want to delete the existing share and create a new one? (Y/N)", true);
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            // End of input gives null, which falls to the else branch and leaves the existing
            // share in place without creating one.
            String response = br.readLine();
            if ("Y".equalsIgnoreCase(response)) {
                // delete the existing share and create a new one
                String deleteCommand = "net share " + shareName + " /delete";
                HAAccessUtil.executeCommand(deleteCommand, "Deleting existing share");
            } else {
                return;
            }
        }
        // share folder command
        String shareCommand = "net share " + shareName + "=\"" + Paths.get(folderPath).normalize() + "\" /GRANT:\"" + user
                + "\",FULL";
        // The command produces, for example, net share Analytics="C:\srv" /GRANT:"CORP\svc",FULL,
        // which grants share-level full access to that single account.
        HAAccessUtil.executeCommand(shareCommand, "Sharing folder");
        printLog("Folder " + folderPath + " shared as " + shareName + " with user " + user, true);
    }

    private static boolean isFolderShared(String folderPath, String shareName) throws IOException {
        // The path is made absolute and normalized so that a relative SERVER_HOME still matches
        // the full path that net share prints.
        String folderAbsolutePath = Paths.get(folderPath).toAbsolutePath().normalize().toString();
        String command = "net share " + shareName;
        // If the share does not exist, no output line contains the path, so the result is false.
        // Every output line is echoed to the console.
        Process process = HAAccessUtil.executeCommandAndReturnProcess(command, "Checking shared folders");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                printLog(line, true);
                if (line.contains(folderAbsolutePath)) {
                    return true;
                }
            }
        } finally {
            closeProcess(process);
        }
        return false;
    }

    private static void printLog(String message, boolean printInConsole) {
        LOGGER.log(Level.INFO, message);
        if (printInConsole) {
            ConsoleOut.println(message);
        }
    }

    /**
     * The callers' try-with-resources already closes stdout. This method closes stdin and stderr
     * and then destroys the process, even if closing a stream fails.
     */
    private static void closeProcess(Process process) {
        try {
            process.getOutputStream().close();
            process.getErrorStream().close();
        } catch (IOException e) {
            printLog("Error closing process streams: " + e.getMessage(), false);
        }
        process.destroy();
    }

    public static String getWindowsShareName() {
        // The share name depends only on whether the product.name install property contains a
        // fixed marker. Set, validate and revoke therefore always agree on it.
        if (InstallTxt.getProp("product.name").contains("ManageEngine")) {
            return "AnalyticsPlus";
        } else {
            return "Analytics";
        }
    }

}
