/*
 * Checks that a Windows share on a remote host can be reached and written from this machine.
 * validateRemoteAccess builds the UNC path and confirms it is an existing directory. It then has
 * canReadWrite write, read back and delete a test.txt there, returning false at the first check
 * that fails.
 */
package com.adventnet.zoho.db.onpremise.ha.qa.windows;

import com.adventnet.tools.prevalent.ConsoleOut;
import com.adventnet.zoho.db.onpremise.ha.qa.HAQALogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WinRemoteAccessHandler {

    private static final Logger LOGGER = HAQALogger.getLogger();

    public static Boolean validateRemoteAccess(String remoteIP, String shareName) {
        printLog("Remote IP : "+remoteIP+" Share Name : "+shareName, true);
        Path remoteFolderPath = Path.of("\\\\" + remoteIP + "\\" + shareName);
        if (!isFolderAccessible(remoteFolderPath)){
            printLog("Remote folder is not accessible", false);
            return false;
        }
        if (!canReadWrite(remoteFolderPath, remoteFolderPath.resolve("test.txt")))  {
            printLog("Remote folder is not readable/writable", false);
            return false;
        }
        return true;
    }

    private static boolean isFolderAccessible(Path remoteFolderPath) {
        return Files.exists(remoteFolderPath) && Files.isDirectory(remoteFolderPath);
    }

    private static boolean canReadWrite(Path remoteFolderPath, Path testFile) {
        // The permission checks come first; any exception from the write, read or delete also
        // yields false.
        if(Files.isReadable(remoteFolderPath) && Files.isWritable(remoteFolderPath)){
            try{
                Files.writeString(testFile, "HA access test");
                Files.readString(testFile);
                Files.delete(testFile);
                return true;
            }catch(Exception ex){
                return false;
            }
        }
        return false;
    }

    private static void printLog(String message, boolean printInConsole){
        // Always logs at INFO; the flag only decides whether the console also shows the message.
        LOGGER.log(Level.INFO, message);
        if(printInConsole)
            ConsoleOut.println(message);
    }

}
