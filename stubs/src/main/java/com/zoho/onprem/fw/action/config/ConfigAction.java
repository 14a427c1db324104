// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.action.config;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

public final class ConfigAction {

    private ConfigAction() {
    }

    public enum ActionType {
        CREATE, UPDATE, DELETE, GET
    }
}
