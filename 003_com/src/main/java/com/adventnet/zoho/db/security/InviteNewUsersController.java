package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;

public class InviteNewUsersController {
    public static void sendMails(String[] stringArr, ZDBRequest request) {
        throw new UnsupportedOperationException("InviteNewUsersController.sendMails not written yet");
    }

    public static void sendMails(String[] stringArr, String name, ZDBRequest request) {
        throw new UnsupportedOperationException("InviteNewUsersController.sendMails not written yet");
    }

    public static void setEmailIdsToSendInvitationMail(HttpServletRequest httpServletRequest, ZDBRequest request, String[] stringArr, String name) {
        throw new UnsupportedOperationException("InviteNewUsersController.setEmailIdsToSendInvitationMail not written yet");
    }

    public static void setEmailIdsToSendInvitationMailForDomain(HttpServletRequest httpServletRequest, ZDBRequest request, HashMap<String,String[]> hashMap, String name) {
        throw new UnsupportedOperationException("InviteNewUsersController.setEmailIdsToSendInvitationMailForDomain not written yet");
    }
}
