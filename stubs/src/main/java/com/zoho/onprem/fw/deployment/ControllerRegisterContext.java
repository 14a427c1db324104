// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.deployment;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Where a deployed controller finds the serialized node entity it registers on start, relative to its home. */
public final class ControllerRegisterContext {

    private static final ControllerRegisterContext INSTANCE = new ControllerRegisterContext();

    private ControllerRegisterContext() {
    }

    public static ControllerRegisterContext INSTANCE() {
        return INSTANCE;
    }

    public Path getSerializedFileRelativePath() {
        return Paths.get("conf", "PC", "register_controller.ser");
    }
}
