/*
 * Declares user-management operations for adding a mail ID with a login and edit flag, bulk-adding
 * a user list for a role, fetching users, deleting by user IDs and mailing about added users.
 */
package com.adventnet.zoho.db.framework.server.usermgmt;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface ZRUserAPI
{
    /**
     * Interface fields are implicitly public static final, so every implementer shares this text,
     * which equals the constant's own name.
     */
    public static final String USERS_TO_BE_ADDED = "USERS_TO_BE_ADDED";

    public Long addUserInIAM(final String mailId, final boolean canLoginAndEdit, final ZDBRequest request, Map<String, Object[]> existingUsersMap ,List<Object> owners) throws Exception;

    public void sendUserAddedNotificationMail(final ZDBRequest request, Map<String, Object[]> users) throws Exception;

    public void deleteUsersFromIAM(ArrayList<Long> zuserId) throws Exception;

    public int addNewUsersFromAPI(Long roleId, String[] userList, ZDBRequestHttpImpl zdbRequest, String eMailIdSRC) throws Exception;

    public ArrayList<Object[]> getUsersFromAPI(ZDBRequest request) throws Exception;
}
