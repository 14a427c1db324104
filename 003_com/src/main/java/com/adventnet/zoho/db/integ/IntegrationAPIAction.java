package com.adventnet.zoho.db.integ;

import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import javax.servlet.http.HttpServletResponse;

public class IntegrationAPIAction {
    public static String addUserForCRMUltimate(ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("IntegrationAPIAction.addUserForCRMUltimate not written yet");
    }

    public static void copyDBObject(ZDBRequestHttpImpl request, HttpServletResponse httpServletResponse) {
        throw new UnsupportedOperationException("IntegrationAPIAction.copyDBObject not written yet");
    }

    public static String initiateCRMUltimate(ZDBRequestHttpImpl request, boolean flag) {
        throw new UnsupportedOperationException("IntegrationAPIAction.initiateCRMUltimate not written yet");
    }

    public static Object isCRMUltimateUser(long id, ZDBRequestHttpImpl request) {
        throw new UnsupportedOperationException("IntegrationAPIAction.isCRMUltimateUser not written yet");
    }

    public static String unSubscribeCRMUltimate(ZDBRequestHttpImpl request, boolean flag) {
        throw new UnsupportedOperationException("IntegrationAPIAction.unSubscribeCRMUltimate not written yet");
    }
}
