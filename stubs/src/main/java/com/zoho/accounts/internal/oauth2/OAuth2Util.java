// Stand-in for the sign-in service's OAuth helpers: the clients of the accounts service's OAuth resources; a client made for a user counts as approved by that user.
package com.zoho.accounts.internal.oauth2;

import com.adventnet.iam.IAMDirectory;
import com.adventnet.iam.User;
import com.zoho.accounts.OAuthResource;
import com.zoho.accounts.OAuthResourceProto;
import java.util.ArrayList;
import java.util.List;

public class OAuth2Util {
  /** The app group of the client: its own when it exists, else a new group under the client's id. */
  public static String getOAuthGroupForClientID(String clientId) {
    String group = OAuthResource.getClientGroup(clientId);
    return group != null ? group : clientId;
  }

  public static OAuthResourceProto.OAuthAppGroup.OAuthClient getClientFromClientID(String clientId) {
    return OAuthResource.getClient(clientId);
  }

  /** The clients made for the account or for one of its users. */
  public static List<OAuthResourceProto.OAuthAppGroup.OAuthClient> getAllPortalUserOAuthClients(String zaid) {
    List<OAuthResourceProto.OAuthAppGroup.OAuthClient> clients = new ArrayList<OAuthResourceProto.OAuthAppGroup.OAuthClient>();
    for (OAuthResourceProto.OAuthAppGroup.OAuthClient client : OAuthResource.getClients()) {
      User user = client.getZid() == null || !client.getZid().matches("\\d+") ? null : IAMDirectory.getUser(Long.valueOf(client.getZid()));
      if (zaid.equals(client.getZid()) || (user != null && zaid.equals(user.getZaid()))) {
        clients.add(client);
      }
    }
    return clients;
  }

  /** The clients the user approved: those made for the user. */
  public static List<OAuthClientGrantDetails> getAllUserApprovedClients(User user, boolean includeInternal) {
    List<OAuthClientGrantDetails> grants = new ArrayList<OAuthClientGrantDetails>();
    for (OAuthResourceProto.OAuthAppGroup.OAuthClient client : OAuthResource.getClients()) {
      if (user != null && user.getZuid().equals(client.getZid())) {
        grants.add(new OAuthClientGrantDetails(client.getClientId(), client.getClientName()));
      }
    }
    return grants;
  }
}
