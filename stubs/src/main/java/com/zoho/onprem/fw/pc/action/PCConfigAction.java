// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.action;

import com.zoho.onprem.fw.action.RequestContext;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.pc.core.components.license.LicenseManager;
import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import java.nio.file.*;

/** A configuration action whose additions are bounded by a licence manager, when there is one. */
public abstract class PCConfigAction<ID, E extends Entity<ID>, RC extends RequestContext> extends PCSimpleConfigAction<ID, E, RC> {

    protected Optional<LicenseManager> getLicenseManager() {
        return Optional.empty();
    }
}
