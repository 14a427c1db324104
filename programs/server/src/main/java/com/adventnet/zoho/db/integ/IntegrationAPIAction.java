package com.adventnet.zoho.db.integ;

import com.adventnet.zoho.db.api.ZDBReportAPIResponse;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.zoho.reports.framework.template.ZDBCopyReportAPI;
import java.util.Map;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

/**
 * Actions of the integration API: copying reports between workspaces, and the CRM Ultimate
 * edition, whose subscribers get the CRM Ultimate plan here and return to the free edition when
 * they unsubscribe.
 */
public class IntegrationAPIAction {

    /** Adds the addresses of ZOHO_EMAILS as users of the calling account; gives "success". */
    public static String addUserForCRMUltimate(ZDBRequestHttpImpl request) throws Exception {
        String[] emailIds = request.getRequiredParamValues("ZOHO_EMAILS");
        APIFactoryProvider.getZRUserAPI().addNewUsersFromAPI(request.getZUID(), emailIds, request, request.getParameter("ZDBACTION"));
        return "success";
    }

    /** Copies the reports the request names and writes, as JSON, the new id of each copied report under its source id. */
    public static void copyDBObject(ZDBRequestHttpImpl request, HttpServletResponse httpServletResponse) throws Exception {
        request.setAttribute("dateTypeChangeAllowed", true);
        Map<Long, Long> copied = ZDBCopyReportAPI.copyReport(request);
        JSONObject result = new JSONObject();
        for (Map.Entry<Long, Long> e : copied.entrySet()) {
            result.put(String.valueOf(e.getKey()), e.getValue());
        }
        httpServletResponse.getWriter().write(ZDBReportAPIResponse.getResponseForJSON(request, result.toString()));
    }

    /**
     * Moves the user to the CRM Ultimate plan, which the CRM sells: only the CRM's calls through
     * the integration API (/integapi) may do so. A user on another paid plan is asked first: the
     * answer is "confirm" until the call comes with the confirmation.
     */
    public static String initiateCRMUltimate(ZDBRequestHttpImpl request, boolean isConfirmed) throws Exception {
        if (!Boolean.TRUE.equals(request.getAttribute("ZOHO_INTEGRATION"))) {
            ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(request, "zrpt.metadata.throw_exception.to_do_operation"), "");
        }
        long zuId = request.getZUID();
        if ((Boolean) isCRMUltimateUser(zuId, request)) {
            return "success";
        }
        long planId = ZDBPaymentAPI.getUserPlanId(zuId, request);
        if (planId != ZDBPaymentCache.getPlanId(0) && !isConfirmed) {
            return "confirm";
        }
        Object[] billingInfo = {"CRM Ultimate edition", "-1"};
        ZDBPaymentAPI.planChange(ZDBPaymentCache.getPlanId(ZDBPricingConstants.CRM_ULTIMATE_EDITION_PLAN_ID), billingInfo, false, null, request, false, zuId);
        return "success";
    }

    public static Object isCRMUltimateUser(long zuId, ZDBRequestHttpImpl request) throws Exception {
        return ZDBPaymentAPI.getUserPlanId(zuId, request) == ZDBPaymentCache.getPlanId(ZDBPricingConstants.CRM_ULTIMATE_EDITION_PLAN_ID);
    }

    /** Returns a CRM Ultimate user to the free edition, once confirmed ("confirm" until then). */
    public static String unSubscribeCRMUltimate(ZDBRequestHttpImpl request, boolean isConfirmed) throws Exception {
        long zuId = request.getZUID();
        if (!(Boolean) isCRMUltimateUser(zuId, request)) {
            return "success";
        }
        if (!isConfirmed) {
            return "confirm";
        }
        Object[] billingInfo = {"Downgrade to Free edition", "-1"};
        ZDBPaymentAPI.downgradeToFreeEdition(billingInfo, false, request, zuId);
        return "success";
    }
}
