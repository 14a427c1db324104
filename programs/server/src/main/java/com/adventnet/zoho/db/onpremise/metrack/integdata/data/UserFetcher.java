/*
 * Loads all users of the partner organisation and returns only those whose isActive is true, as a
 * new list in the order the IAM handler returned them.
 */
package com.adventnet.zoho.db.onpremise.metrack.integdata.data;

import com.adventnet.iam.User;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.onpremise.settings.ZROPIAMHandler;

import java.util.Collection;
import java.util.stream.Collectors;

public class UserFetcher {

    public Collection<User> fetchActiveUsers() throws Exception {
        Collection<User> orgUsers = ZROPIAMHandler.getInstance().getAllOrgUsers(ZROPUtil.getPartnerOrgId());
        return orgUsers.stream().filter(User::isActive).collect(Collectors.toList());
    }
}
