// Stand-in for the accounts service's OAuth resources: the clients of each app group, kept in memory.
package com.zoho.accounts;

import com.zoho.resource.ResourceException;
import com.zoho.resource.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthResource {
  /** The clients by id, each with its app group. */
  private static final Map<String, OAuthResourceProto.OAuthAppGroup.OAuthClient> CLIENTS = new ConcurrentHashMap<String, OAuthResourceProto.OAuthAppGroup.OAuthClient>();
  private static final Map<String, String> CLIENT_GROUPS = new ConcurrentHashMap<String, String>();

  public static OAuthClientURI getOAuthClientURI(String appGroupId) {
    return new OAuthClientURI(appGroupId);
  }

  /** Every client (for the sign-in stand-in's OAuth helpers). */
  public static List<OAuthResourceProto.OAuthAppGroup.OAuthClient> getClients() {
    return new ArrayList<OAuthResourceProto.OAuthAppGroup.OAuthClient>(CLIENTS.values());
  }

  /** The client, or null. */
  public static OAuthResourceProto.OAuthAppGroup.OAuthClient getClient(String clientId) {
    return clientId == null ? null : CLIENTS.get(clientId);
  }

  /** The app group of the client, or null. */
  public static String getClientGroup(String clientId) {
    return clientId == null ? null : CLIENT_GROUPS.get(clientId);
  }

  /** The clients of an app group: POST adds one (its id is the resource instance). */
  public static final class OAuthClientURI extends URI {
    private final String appGroupId;
    private final Map<String, String> headers = new HashMap<String, String>();

    OAuthClientURI(String appGroupId) {
      this.appGroupId = appGroupId;
    }

    public OAuthClientURI addHeader(String name, String value) {
      headers.put(name, value);
      return this;
    }

    public OAuthClientURI POST(OAuthResourceProto.OAuthAppGroup.OAuthClient client) throws ResourceException {
      if (CLIENTS.putIfAbsent(client.getClientId(), client) != null) {
        throw new ResourceException("The client exists already: " + client.getClientId());
      }
      CLIENT_GROUPS.put(client.getClientId(), appGroupId);
      setResourceInstance(client.getClientId());
      return this;
    }
  }
}
