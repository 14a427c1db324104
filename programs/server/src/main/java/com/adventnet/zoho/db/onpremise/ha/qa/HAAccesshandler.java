/*
 * Interactive entry point for HA access setup. On Windows it loops over a menu that sets, revokes
 * or validates HA permissions for a domain and user read from the console, repeating while the
 * answer is y. On other systems it only runs the SSH setup.
 */
package com.adventnet.zoho.db.onpremise.ha.qa;

import com.adventnet.tools.prevalent.ConsoleOut;
import com.adventnet.zoho.db.onpremise.ha.qa.linux.LinAccessHandler;
import com.adventnet.zoho.db.onpremise.ha.qa.windows.WinAccessHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HAAccesshandler {
    private final static Logger LOGGER = HAQALogger.getLogger();
    private final static String SERVER_HOME = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    private final static Boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("windows");
    public static void main(String[] args) throws IOException {
        if (IS_WINDOWS){
            String toContinue = "y";
            do{
                // Non-numeric input throws NumberFormatException out of main, which ends the loop.
                int choice =  Integer.parseInt(HAAccessUtil.getInputFromConsole("Enter your choice \n 1. Set Permissions \n " +
                        "2. Revoke Permissions \n  3. Validate Permissions \n"));
                String domain = "";
                String user = "";
                // Domain and user are prompted for every choice except 4, which then reaches the
                // default branch; an empty entry is passed on as an empty string.
                if (choice!=4){
                    domain = HAAccessUtil.getInputFromConsole("Enter the domain name (Press enter to accept default) : ");
                    user = HAAccessUtil.getInputFromConsole("Enter the user name (Press enter to accept default) : ");
                }

                switch (choice) {
                    case 1:
                        WinAccessHandler.setHAPermissions(domain, user);
                        break;
                    case 2:
                        WinAccessHandler.revokeHAPermissions(domain, user);
                        break;
                    case 3:
                        if (WinAccessHandler.validateHAPermissions(domain, user)){
                            printLog("Permissions set successfully", true);
                        }else {
                            printLog("Permissions was not properly set", true);
                        }
                        break;
                    default:
                        printLog("Invalid choice", true);
                }
                // Any answer other than y, ignoring case, ends the loop.
                toContinue = HAAccessUtil.getInputFromConsole("Do you want to continue? (y/n)");
            }while(toContinue.equalsIgnoreCase("y"));
        } else{
            LinAccessHandler.setupSSH();
        }
    }

    /**
     * Writes to the HA QA log and, when asked, to the console as well.
     */
    private static void printLog(String message, boolean printInConsole) {
        LOGGER.log(Level.INFO, message);
        if (printInConsole) ConsoleOut.println(message);
    }
}
