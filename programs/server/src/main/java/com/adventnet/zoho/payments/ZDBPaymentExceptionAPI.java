/*
 * Raises the error for a broken plan limit or a rejected plan change, as a ZDBException with an
 * error code and message arguments. Every method except throwAPIReqCountExceeded ends by throwing,
 * so a call works as an exit for the caller. The user-count methods first alert the support team
 * on SAS builds, then pick the code from build type, edition and admin status.
 */
package com.adventnet.zoho.payments;

import com.adventnet.zoho.db.common.ZDBCommonErrorCodes;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.notification.ZRResourceNotification;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.util.ZDBUtil;

/**
 * Implements the error-code and pricing constant interfaces so that codes such as INVALID_PLANID
 * can be used below without a qualifier.
 */
public class ZDBPaymentExceptionAPI implements ZDBPaymentErrorCodes, ZDBPricingConstants, ZDBSecurityErrorCodes, ZDBCommonErrorCodes
{
	
		/**
		 * Never returns normally. The free-edition check runs before the admin check, so a
		 * non-admin on an on-premise free edition gets NO_USER_ADDITION_ALLOWED_IN_FREE_EDITION.
		 * When neither on-premise check matches, the result is EXCEEDING_USR_PLN_USRCOUNT.
		 */
		public static void throwUsrCountExceeded(int allowedUsrCnt, ZDBRequest request) throws Exception
    {
        if(ZDBUtil.IS_SAS_BUILD)
        {
            ZRResourceNotification.notifySupportTeamOnResourceExceed(request, false,"USER", allowedUsrCnt);
        }
        if(ZDBUtil.IS_ONPREMISE_BUILD && ZDBUtil.isFreeEdition())
        {
            throw new ZDBException(NO_USER_ADDITION_ALLOWED_IN_FREE_EDITION, new Object[]{allowedUsrCnt}, null);
        }
        if(ZDBUtil.IS_ONPREMISE_BUILD && !ZDBUtil.isOrgAdminUser())
        {
            throw new ZDBException(EXCEEDING_USR_PLAN_NONADMINUSRCOUNT, new Object[]{allowedUsrCnt}, null);
        }
        throw new ZDBException(EXCEEDING_USR_PLN_USRCOUNT, new Object[]{allowedUsrCnt}, null);
    }

		public static void throwMailSchCountExceeded(int allowedMailSchCnt) throws Exception
    {
        throw new ZDBException(EXCEEDING_USR_PLN_SCHMAILCOUNT, new Object[]{allowedMailSchCnt}, null);
    }



    /**
     * Alerts the support team the same way as throwUsrCountExceeded, but with the shared flag set
     * to true. It uses one error code whatever the edition or admin status.
     */
    public static void throwUsrCountExceededForSharedUsr(int allowedUsrCnt, ZDBRequest request) throws Exception
    {
        if(ZDBUtil.IS_SAS_BUILD)
        {
            ZRResourceNotification.notifySupportTeamOnResourceExceed(request, true, "USER", allowedUsrCnt);
        }
        throw new ZDBException(SHARED_USER_EXCEEDING_USRCOUNT, new Object[]{allowedUsrCnt}, null);
    }

    /**
     * Passes the support mail id from the domain API as the only message argument.
     */
    public static void throwInvalidPlanId() throws Exception
    {
        throw new ZDBException(INVALID_PLANID, new Object[]{ZDBDomainAPI.getSupportMailId()}, null);
    }

    public static void throwInvalidUserId(Exception excep) throws Exception
    {
        throw new ZDBException(INVALID_PLANID, new Object[]{ZDBDomainAPI.getSupportMailId()}, null);
    }

    public static void throwXtraUsersNotAllowed(String planName) throws Exception
    {
        throw new ZDBException(NO_EXTRA_USERS_FOR_FREE_PLAN, new Object[]{planName}, null);
    }

    public static void throwChooseDifferentPlan() throws Exception
    {
        throw new ZDBException(CANNOT_CHANGE_TO_SAME_PLAN, null, null);
    }

    /**
     * Unlike the other methods, this one can return. It throws only when the request is metered
     * and the caller asked for an exception, so if either flag is false the caller carries on.
     */
    public static void throwAPIReqCountExceeded(boolean apiReqMetered, boolean throwException, long allowedAPIUnits) throws Exception
    {
        if(apiReqMetered && throwException)
        {
            throw new ZDBException(EXCEEDING_USR_PLN_APIUNITS, new Object[] {allowedAPIUnits}, null);
        }

    }

}
