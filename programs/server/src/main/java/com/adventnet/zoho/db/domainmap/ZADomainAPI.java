package com.adventnet.zoho.db.domainmap;

import com.adventnet.zoho.db.domain.ZDBDomainAPI;

/**
 * The domains of the service: ZDBDomainAPI under the name its newer callers use, with the
 * rebranding flags of the default domain (zadomain.properties).
 */
public class ZADomainAPI extends ZDBDomainAPI {

    protected ZADomainAPI() {
    }

    public static ZADomainMap getDefaultDomainMap() {
        return getDefaultInst(null);
    }

    public static boolean isFaviconRebranded() {
        return defaultFlag("IS_FAVICONREBRANDED");
    }

    public static boolean isLoaderRebranded() {
        return defaultFlag("IS_LOADERREBRANDED");
    }

    public static boolean isLogoRebranded() {
        return defaultFlag("IS_LOGO_REBRANDED");
    }

    /** The kind of the loading image that replaced the service's own: "0" none, "1" GIF, "2" SVG. */
    public static String getRebrandLoader() {
        Object kind = getDefaultDomainMap(null).get("IS_REBRANDEDLOADER");
        return kind == null ? "0" : kind.toString();
    }

    private static boolean defaultFlag(String name) {
        return Boolean.parseBoolean(String.valueOf(getDefaultDomainMap(null).get(name)));
    }
}
