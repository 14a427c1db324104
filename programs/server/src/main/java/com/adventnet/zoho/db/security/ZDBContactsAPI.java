package com.adventnet.zoho.db.security;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.ServiceOrgMember;
import com.adventnet.iam.User;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A user's contacts: the addresses the user has shared with (kept in the user property
 * ZDB_CONTACTS), the other users of the user's sign-in organization, and the members of a
 * workspace's organization.
 */
public class ZDBContactsAPI {
    static final String CONTACTS_PROP = "ZDB_CONTACTS"; // No I18N

    /** Adds the comma-separated addresses to the signed-in user's contacts, each only once. */
    public static void addContacts(ZDBRequest request, String emailIds) throws Exception {
        Set<String> contacts = getStoredContacts(request);
        boolean added = false;
        for (String emailId : emailIds.split("\\s*,\\s*")) {
            if (!emailId.trim().isEmpty()) {
                added |= contacts.add(emailId.trim().toLowerCase());
            }
        }
        if (added) {
            ZDBUserProps.updateUserProp(CONTACTS_PROP, String.join(",", contacts), request);
        }
    }

    /**
     * The signed-in user's contacts joined by ", ": the other users of the user's sign-in
     * organization (fromIAM, or fromCRMPlus whose contacts are that organization's), else the stored
     * ones. With withName each is "Name (address)", else the address alone.
     */
    public static String getMyContacts(ZDBRequest request, boolean fromIAM, boolean withName, boolean fromCRMPlus) throws Exception {
        List<String> contacts = new ArrayList<String>();
        if (fromIAM || fromCRMPlus) {
            User user = ZDBZIDUtil.getIamUser(request.getZUID());
            if (user != null && user.isOrgUser()) {
                Iterator<User> orgUsers = IAMProxy.getInstance().getOrgAPI().getOrgUsersIterator(user.getZOID());
                while (orgUsers.hasNext()) {
                    User orgUser = orgUsers.next();
                    if (orgUser.getZUID().longValue() != request.getZUID()) {
                        contacts.add(withName ? orgUser.getDisplayName() + " (" + orgUser.getPrimaryEmail() + ")" : orgUser.getPrimaryEmail());
                    }
                }
            }
        } else {
            for (String emailId : getStoredContacts(request)) {
                contacts.add(withName ? emailId.substring(0, emailId.lastIndexOf('@') > 0 ? emailId.lastIndexOf('@') : emailId.length()) + " (" + emailId + ")" : emailId);
            }
        }
        return String.join(", ", contacts);
    }

    /** The addresses of the active members of the workspace's organization, the signed-in user left out. */
    public static Set<String> getOrgContacts(Long dbId, ZDBRequestHttpImpl request) throws Exception {
        Set<String> emailIds = new LinkedHashSet<String>();
        Iterator<ServiceOrgMember> members = ZDBServiceOrgAPI.getMembers(ZDBZIDUtil.getZSOIDFromDBID(dbId, request));
        while (members.hasNext()) {
            ServiceOrgMember member = members.next();
            if (member.isActive() && member.getZUID() != request.getZUID()) {
                emailIds.add(ZDBZIDUtil.getEmailIdFromZUID(member.getZUID()));
            }
        }
        return emailIds;
    }

    private static Set<String> getStoredContacts(ZDBRequest request) throws Exception {
        Set<String> contacts = new LinkedHashSet<String>();
        String stored = ZDBUserProps.getUserProp(CONTACTS_PROP, request, "");
        for (String emailId : stored.split(",")) {
            if (!emailId.isEmpty()) {
                contacts.add(emailId);
            }
        }
        return contacts;
    }
}
