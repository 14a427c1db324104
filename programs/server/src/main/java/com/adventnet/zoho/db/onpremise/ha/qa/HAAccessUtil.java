/*
 * Runs shell commands and reads console input for the HA access tools, logging through the shared
 * HA QA logger. Commands run through cmd.exe or /bin/sh, with their merged output streamed to the
 * log on a separate thread. A secured flag keeps the command text out of the log, or reads input
 * without echo.
 */
package com.adventnet.zoho.db.onpremise.ha.qa;

import com.adventnet.tools.prevalent.ConsoleOut;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HAAccessUtil {
    private static final Logger LOGGER = HAQALogger.getLogger();

    public static Boolean executeCommand(String command, String action){
        return executeCommand(command, action, false);
    }

    public static Boolean executeCommand(String command, String action, boolean isSecured){
        try{
            if (!isSecured) printLog("Executing command: " + command + " for action: " + action, false);
            else printLog("Executing command(secured):", false);
            boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
            ProcessBuilder processBuilder;
            if(isWindows) {
                processBuilder = new ProcessBuilder("cmd.exe", "/c", command);
            } else {
                processBuilder = new ProcessBuilder("/bin/sh", "-c", command);
            }
            // Merging stderr into stdout lets the single reader thread drain both streams, so the
            // child cannot stall on a full error pipe.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            // The reader starts before waitFor so output is consumed while the command runs. It is
            // not joined, so its last lines can be logged after this method returns.
            HAAccessUtil.getOutputThread(process, "STDOUT").start();
            process.waitFor();
            return process.exitValue()==0;
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }



    public static Process executeCommandAndReturnProcess(String command, String action) {
        try {
            printLog("Executing command: " + command + " for action: " + action, false);
            // Runtime.exec splits the string on whitespace and runs it without a shell, so pipes
            // and redirects are not interpreted. The finished process is returned so the caller
            // can read its exit value and output.
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
            return process;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static Thread getOutputThread(final Process process, final String type) {
        return new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    printLog(type + ": " + line, false);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error reading standard output", e);
            }
        });
    }

    public static String getInputFromConsole(String message){
        return getInputFromConsole(message, false);
    }

    public static String getInputFromConsole(String message, boolean isSecured){
        try{
            if (isSecured) {
                // The secured path ignores the message and reads without echo. With no console
                // attached, System.console() is null and the failure is rethrown as a
                // RuntimeException.
                return new String(System.console().readPassword());
            }
            return System.console().readLine(message);
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }

    private static void printLog(String message, boolean printInConsole) {
        LOGGER.log(Level.INFO, message);
        if (printInConsole) ConsoleOut.println(message);
    }

}
