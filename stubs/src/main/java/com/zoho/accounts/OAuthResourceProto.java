// Stand-in for the accounts service's OAuth messages: an OAuth client of an app group, made by its builder.
package com.zoho.accounts;

public final class OAuthResourceProto {
  private OAuthResourceProto() { }

  public static final class OAuthAppGroup {
    private OAuthAppGroup() { }

    /** A client: its credentials, name, kind, home page, and the user or organisation it is for. */
    public static final class OAuthClient {
      private final String clientId;
      private final String clientSecret;
      private final String clientDomain;
      private final String clientName;
      private final int clientType;
      private final int zidType;
      private final String zid;
      private final String homePageUrl;
      private final String createdBy;

      private OAuthClient(Builder b) {
        clientId = b.clientId;
        clientSecret = b.clientSecret;
        clientDomain = b.clientDomain;
        clientName = b.clientName;
        clientType = b.clientType;
        zidType = b.zidType;
        zid = b.zid;
        homePageUrl = b.homePageUrl;
        createdBy = b.createdBy;
      }

      public String getClientId() { return clientId; }
      public String getClientSecret() { return clientSecret; }
      public String getClientName() { return clientName; }
      /** The id of the user (zid type 1) or organisation the client is for. */
      public String getZid() { return zid; }
      public static Builder newBuilder() { return new Builder(); }

      public static final class Builder {
        private String clientId;
        private String clientSecret;
        private String clientDomain;
        private String clientName;
        private int clientType;
        private int zidType;
        private String zid;
        private String homePageUrl;
        private String createdBy;
        public Builder setClientId(String v) { clientId = v; return this; }
        public Builder setClientSecret(String v) { clientSecret = v; return this; }
        public Builder setClientDomain(String v) { clientDomain = v; return this; }
        public Builder setClientName(String v) { clientName = v; return this; }
        public Builder setClientType(int v) { clientType = v; return this; }
        public Builder setZidType(int v) { zidType = v; return this; }
        public Builder setZid(String v) { zid = v; return this; }
        public Builder setHomePageUrl(String v) { homePageUrl = v; return this; }
        public Builder setCreatedBy(String v) { createdBy = v; return this; }
        public OAuthClient build() { return new OAuthClient(this); }
      }
    }
  }
}
