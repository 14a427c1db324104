// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.util;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stops or restarts this server. Under the service wrapper (org.tanukisoftware.wrapper) the wrapper
 * is asked to do it; otherwise the JVM exits, with "wrapper.restart.exit.code" (default 3) for a
 * restart so that the start script can start the server again.
 */
public final class WrapperUtils {

    private static final Logger LOGGER = Logger.getLogger(WrapperUtils.class.getName());
    private static final String WRAPPER_MANAGER = "org.tanukisoftware.wrapper.WrapperManager";

    private WrapperUtils() {
    }

    public static void stopNormally(String reason) {
        LOGGER.log(Level.SEVERE, "Stopping the server: {0}", reason);
        if (!callWrapper("stop", 0)) {
            System.exit(0);
        }
    }

    public static void restart(String reason) {
        LOGGER.log(Level.SEVERE, "Restarting the server: {0}", reason);
        if (!callWrapper("restart")) {
            System.exit(Integer.getInteger("wrapper.restart.exit.code", 3));
        }
    }

    private static boolean callWrapper(String method, Object... args) {
        try {
            Class<?> manager = Class.forName(WRAPPER_MANAGER);
            if (!Boolean.TRUE.equals(manager.getMethod("isControlledByNativeWrapper").invoke(null))) {
                return false;
            }
            Class<?>[] types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
            }
            Method call = manager.getMethod(method, types);
            call.invoke(null, args);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The service wrapper could not " + method + " the server", e);
            return false;
        }
    }
}
