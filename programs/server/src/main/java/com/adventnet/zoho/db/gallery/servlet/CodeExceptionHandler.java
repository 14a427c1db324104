package com.adventnet.zoho.db.gallery.servlet;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Runs a piece of code, logging its failure with the given message and rethrowing it only when asked. */
public class CodeExceptionHandler {
    private static final Logger LOGGER = Logger.getLogger(CodeExceptionHandler.class.getName());

    public interface Code {
        void run() throws Exception;
    }

    public static void tryCode(Code code, boolean throwException, String message) throws Exception {
        try {
            code.run();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, message, e);
            if (throwException) {
                throw e;
            }
        }
    }
}
