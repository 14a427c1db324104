// Stand-in for the maker's on-premise distribution framework.
package com.zoho.onprem.fw.pc.core.components.multiapp.utils;

import com.zoho.onprem.fw.cp.rdb.DBParams;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.net.URI;
import java.nio.file.Files;

/** Facts about this installation that the settings pages show. */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * True when the server uses the database bundled in its home (the pgsql folder) on this
     * machine, not a database of its own elsewhere.
     */
    public static boolean isBundledDB() {
        String url = DBParams.getWithDefaultDS().getURL();
        if (url == null || !url.startsWith("jdbc:")) {
            return false;
        }
        String host = URI.create(url.substring("jdbc:".length())).getHost();
        boolean local = host == null || "localhost".equalsIgnoreCase(host) || host.startsWith("127.") || "::1".equals(host);
        return local && Files.isDirectory(PCUtil.getServerHome().resolve("pgsql"));
    }
}
