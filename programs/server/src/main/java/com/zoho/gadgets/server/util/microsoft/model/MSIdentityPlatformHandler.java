/*
 * Builds Microsoft identity platform authorize and token URLs and Microsoft Graph API base URLs
 * from the two hosts stored on each constant, and only one constant is defined. The public getters
 * choose a tenant segment and a protocol version and pass them to the three private builders,
 * which do plain string concatenation.
 */
package com.zoho.gadgets.server.util.microsoft.model;

public enum MSIdentityPlatformHandler {

    international("https://login.microsoftonline.com", "https://graph.microsoft.com");

    /**
     * Host used for both the authorize and the token URLs, not only the token one.
     */
    String tokenEndpoint;
    String apiEndpoint;

    MSIdentityPlatformHandler(String tokenEndpoint, String apiEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
        this.apiEndpoint = apiEndpoint;
    }

    public String getV2AuthorizeUrl() {
        return getV2AuthorizeUrl("common");
    }

    public String getV2AuthorizeUrlForOrgs() {
        return getV2AuthorizeUrl("organizations");
    }

    public String getV2AuthorizeUrlForPersonalAccounts() {
        return getV2AuthorizeUrl("consumers");
    }

    public String getV1AuthorizeUrl() {
        return getV1AuthorizeUrl("common");
    }

    public String getV2AuthorizeUrl(String tenant) {
        return getAuthorizeUrl(tenant, "v2.0");
    }

    public String getV1AuthorizeUrl(String tenant) {
        return getAuthorizeUrl(tenant, null);
    }

    /**
     * A null version gives the v1 form and "v2.0" adds a version segment. For example, tenant
     * "common" yields <host>/common/oauth2/authorize for v1 and
     * <host>/common/oauth2/v2.0/authorize for v2. The tenant is inserted as given, without
     * escaping.
     */
    private String getAuthorizeUrl(String tenant, String version) {
        return tokenEndpoint + "/" + tenant + "/oauth2" + (version != null ? "/" + version : "") + "/authorize";
    }

    public String getV2TokenUrl() {
        return getV2TokenUrl("common");
    }

    public String getV2TokenUrlForOrgs() {
        return getV2TokenUrl("organizations");
    }

    public String getV2TokenUrlForPersonalAccounts() {
        return getV2TokenUrl("consumers");
    }

    public String getV1TokenUrl() {
        return getV1TokenUrl("common");
    }

    public String getV2TokenUrl(String tenant) {
        return getTokenEndpoint(tenant, "v2.0");
    }

    public String getV1TokenUrl(String tenant) {
        return getTokenEndpoint(tenant, null);
    }

    private String getTokenEndpoint(String tenant, String version) {
        return tokenEndpoint + "/" + tenant + "/oauth2" + (version != null ? "/" + version : "") + "/token";
    }

    public String getApiBetaEndpoint() {
        return getApiEndpoint("beta");
    }

    public String getApiEndpoint() {
        return getApiEndpoint("1.0");
    }

    /**
     * Yields the API host followed by "/" and the version, which is "1.0" for getApiEndpoint() and
     * "beta" for getApiBetaEndpoint().
     */
    private String getApiEndpoint(String version) {
        return apiEndpoint + "/" + version;
    }

}
