// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.deployment;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Where a deployer leaves the serialized node entity that the new application node registers on start. */
public final class PCAppNodeAutoRegisterContext {

    private static final PCAppNodeAutoRegisterContext INSTANCE = new PCAppNodeAutoRegisterContext();

    private PCAppNodeAutoRegisterContext() {
    }

    public static PCAppNodeAutoRegisterContext getInstance() {
        return INSTANCE;
    }

    /** Relative to the server home. */
    public Path getSerializedFileRelativePath() {
        return Paths.get("conf", "PC", "MultiApp", "register_node.ser");
    }
}
