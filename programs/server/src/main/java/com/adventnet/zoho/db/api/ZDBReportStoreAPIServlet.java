/*
 * Servlet that answers account store requests for a single user id: it reports usage (GETUSAGE)
 * and plan details (GETLICENSE) directly, and it routes every other action into a transaction
 * where SETLICENSE cancels, changes the pay period, or changes the plan and add-ons. Every request
 * must carry ZOHO_ACTION, ZUID and ISADMINREQUEST. Unless the request is an admin request, ZUID
 * must equal the caller's own user id. Results go to the response writer as strings built by
 * ZDBReportAPIResponse, and any failure is rethrown as a ServletException.
 */
package com.adventnet.zoho.db.api;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBCommonExceptionAPI;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.data.ZDBDataErrorCodes;
import com.adventnet.zoho.db.exportutil.ZDBExportConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.importutil.ZDBImportErrorCodes;
import com.adventnet.zoho.db.metadata.ZDBMetaDataErrorCodes;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.resource.ZRResource;
import com.adventnet.zoho.payments.UserAddOnConfig;
import com.adventnet.zoho.payments.ZDBPaymentAPI;
import com.adventnet.zoho.payments.ZDBPaymentCache;
import com.adventnet.zoho.payments.ZDBPricingConstants;
import com.adventnet.zoho.payments.ZDBTrialUser;
import com.adventnet.zoho.za.ZAChartTypes;
import com.adventnet.zoho.za.ZAQueryConstants;
import com.adventnet.zoho.za.ZAUIConstants;
import com.zoho.sas.container.AppResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZDBReportStoreAPIServlet extends HttpServlet
    implements SQLQueryColConstants,
               ZDBImportErrorCodes,
               ZDBMetaDataErrorCodes,
               ZAQueryConstants,
               ZAChartTypes,
               ZDBDataErrorCodes,
               ZDBReportAPIErrorCodes,
               ZDBExportConstants,
               ZDBPricingConstants,
               ZAUIConstants,
               ZDBShareAPIConstants{
    /**
     * Read once from application resources when the class loads.
     */
    static String apiVersion = AppResources.getProperty("api.version");
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        try{
            ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
            // Passed unchanged to invokeInTransaction as its timeout argument.
            int trnsTimeOut = -1;
            
            String action = req.getRequiredParam("ZOHO_ACTION");
            Long zuId = Long.parseLong(req.getRequiredParam("ZUID"));
            // Any casing of "true" marks the request as admin; any other value makes the user id
            // check below apply.
            Boolean isAdminRequest = req.getRequiredParam("ISADMINREQUEST").equalsIgnoreCase("true");
            // A non-numeric ZUID fails earlier in parseLong, and that exception is wrapped into a
            // ServletException by the catch below.
            if(!isAdminRequest && zuId.longValue() != req.getZUID())
            {
                ZDBCommonExceptionAPI.throwNotAuthorized(I18NAPI.getValForRequest(req, "zrpt.metadata.throw_exception.to_do_operation"), "");                
            }
            // Action names are compared case-sensitively here, so "getusage" falls through to the
            // transactional branch.
            if(action.equals("GETUSAGE")){
                response.getWriter().println(getAccountUsage(req));
            }
            else if("GETLICENSE".equals(action))
            {
                response.getWriter().println(getPlanDetailsForUser(req));
            }
            else
            {
                // Remaining actions run inside a transaction
                ZDBPackageAccessUtil.invokeInTransaction(new ZDBPackageAccessUtil.InvokeInsideTransaction(){
                    public boolean executeCode(Object callBackData)throws Exception{
                        // The array built below carries the request at index 0 and the response at
                        // index 1, and this cast relies on that order.
                        Object[] reqAndRes = (Object[])callBackData;
                        serviceInTxn((HttpServletRequest)reqAndRes[0], (HttpServletResponse)reqAndRes[1]);
                        return true;
                    }
                }, new Object[]{request, response}, trnsTimeOut);
            }
        }
        catch(Exception e){
            throw new ServletException(e);
        }
    }
    
    /**
     * Runs inside the transaction opened by service. It reads the action again from a fresh
     * wrapper and matches SETLICENSE in any casing. Any other action reaching here writes nothing
     * to the response.
     */
    public void serviceInTxn(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        ZDBRequestHttpImpl req = new ZDBRequestHttpImpl(request);
        String action = req.getRequiredParam("ZOHO_ACTION");
        try{
            if(action.equalsIgnoreCase("SETLICENSE")){
                String status = setLicense(req);
                response.getWriter().println(status);
            }
        }
        catch(Exception e){
            throw new ServletException(e);
        }
    }
    
    private String getAccountUsage(ZDBRequestHttpImpl req) throws Exception{
        // ZUID is read here as an int parameter and widened to long, whereas service parsed it as
        // a long.
        long zuId = req.getRequiredIntParam("ZUID");
        Object[] userPlanDet = (Object[])ZDBPaymentAPI.getUserPlanAsArray(zuId, req);
        Object[] userUsageDet = ZRResource.getUserResourcesInfo(zuId);
        ArrayList<Object[]> currentUserList = ZDBPaymentAPI.getAllSharedUsersStatus(zuId, "", "", zuId);
        float apiUnits = ZDBFrequencyAPI.getAPIUnitsSpent(zuId, req);
        int userSchImports = ZDBPaymentAPI.getUserSchImpCount(zuId);
        // Packed by position: the scheduled import count comes first and the API units spent come
        // second.
        Object[] otherFeatures = {userSchImports, apiUnits};
        return ZDBReportAPIResponse.getUserUsage(req, userPlanDet, userUsageDet, currentUserList, otherFeatures);
    }
    
    private String getPlanDetailsForUser(ZDBRequest req) throws Exception{

        try {
            long zuId = req.getRequiredIntParam("ZUID");
            String userPlan = ZDBPaymentAPI.getUserPlanName(zuId, req);
            ArrayList<UserAddOnConfig> addOnDetails = ZDBPaymentAPI.getUserAddOns(zuId, req);
            HashMap<String, Integer> userAddOns = new HashMap<String, Integer>();
            if(addOnDetails!=null && addOnDetails.size()>0)
            {
                for(int i = 0; i < addOnDetails.size(); i++)
                {
                    UserAddOnConfig userAddOn = addOnDetails.get(i);
                    long addOnId = userAddOn.addOnId;
                    // The add-on with id 1 is reported under the fixed key "USER". Every other
                    // add-on is keyed by its own name, so if two entries share a name, the later
                    // quantity overwrites the earlier one.
                    if(addOnId == 1)
                    {
                        int addOnUser = userAddOn.quantity;
                        userAddOns.put("USER", addOnUser);
                    }
                    else
                    {
                        userAddOns.put(userAddOn.addOnName, userAddOn.quantity);
                    }
                }
            }
            String profileId = ZDBPaymentAPI.getUserProfileId(zuId, req);
            String nextBillingDate = ZDBPaymentAPI.getUserBillingDate(zuId, req);
            String billingPeriod = ZDBPaymentAPI.getUserBillingPeriod(zuId, req);
            boolean isTrialUser = ZDBTrialUser.isTrialUser(zuId, req);
            
            // Positional order passed to the response builder: plan name, profile id, next billing
            // date, billing period, trial flag.
            Object[] userPlanDet = {userPlan, profileId, nextBillingDate, billingPeriod, isTrialUser};
            return ZDBReportAPIResponse.getUserPlanStoreResp(req, userPlanDet, userAddOns);

        } catch (Exception e) {
            // Records the failure message in the request log parameters, then rethrows the
            // original exception unchanged.
            RequestLogUtil.addToAddtnlLogParams(req, "GetLicense - Store API :\n\n" + e.getMessage());
            throw e;
        }
    }
    
    private String setLicense(ZDBRequestHttpImpl req) throws Exception
    {
        // All seven parameters are required and parsed whatever the mode. For example, PLANID must
        // be numeric even for CANCEL, which never uses it.
        Long zuId = Long.parseLong(req.getRequiredParam("ZUID"));
        String mode = req.getRequiredParam("MODE");
        boolean isTrial = Boolean.parseBoolean(req.getRequiredParam("ISTRIAL"));
        Long targetPlanId = Long.parseLong(req.getRequiredParam("PLANID"));
        String payPeriod = req.getRequiredParam("PAYPERIOD");
        String nextBillDate = req.getRequiredParam("NEXTBILLDATE");
        String profileId = req.getRequiredParam("PROFILEID");
        String desc = "";
        
        // MODE is matched case-insensitively. Any value other than CANCEL or UPDATEPAYPERIOD falls
        // to the plan/add-on change branch.
        if("CANCEL".equalsIgnoreCase(mode) )
        {
            Object[] billingInfo = new Object[2];
            // The trial status is read before the downgrade runs, and it selects both the
            // description text and the flag passed to the downgrade call.
            boolean cancelTrial = ZDBTrialUser.isTrialUser(zuId, req);
            billingInfo[1] = profileId;
            desc = (cancelTrial) ? "Trial Cancelled and downgraded to Free plan" : "Downgraded to Free plan";
            billingInfo[0] = desc;
            ZDBPaymentAPI.downgradeToFreeEdition(billingInfo, cancelTrial, req, zuId);
        }
        else if("UPDATEPAYPERIOD".equalsIgnoreCase(mode))
        {
            // Slot 0 is empty on this path; changePayPeriod supplies the description returned to
            // the caller.
            Object[] billingInfo = new Object[4];
            billingInfo[0] = "";
            billingInfo[1] = profileId;
            billingInfo[2] = nextBillDate;
            billingInfo[3] = payPeriod;
            desc = ZDBPaymentAPI.changePayPeriod(zuId, billingInfo, req);
        }
        else 
        {
            Object[] billingInfo = new Object[4];
            billingInfo[1] = profileId;
            billingInfo[2] = nextBillDate;
            billingInfo[3] = payPeriod;
            // Compares the stored plan id, read before planChange runs, with the requested one.
            // Example: stored plan 3 and PLANID 5 give "Plan changed to " plus the cached name of
            // plan 5. When the two ids match, desc stays empty.
            if(ZDBPaymentAPI.getUserPlanId(zuId, req) != targetPlanId.longValue())
            {
                desc = "Plan changed to "+ZDBPaymentCache.getPlanName(targetPlanId);
            }
            billingInfo[0] = desc;
            ArrayList<Object[]> userAddOns = getUserAddOnsList(req);
            ZDBPaymentAPI.planChange(targetPlanId,billingInfo,isTrial, userAddOns, req, false, zuId);
            // Uses the add-on message only when no plan change was described. For example, the
            // same plan with two listed add-ons yields "Add-Ons modified successfully", while the
            // same plan with ADDONLIST "[]" returns an empty description.
            if(desc.isEmpty() && userAddOns.size()>0)
            {
                desc = "Add-Ons modified successfully";
            }
        }
        return ZDBReportAPIResponse.getSetLicenseResp(req, desc);
    } 
    
    private ArrayList<Object[]> getUserAddOnsList(ZDBRequest req) throws Exception{
        // ADDONLIST must be a JSON array of objects whose "name" and "count" are numeric strings.
        String addOnList = req.getRequiredParam("ADDONLIST");
        ArrayList<Object[]> userAddOns = new ArrayList<Object[]>();        
        JSONArray addOnListAsJSONArr = new JSONArray(addOnList);
        for(int i = 0; i < addOnListAsJSONArr.length(); i++)
        {
            JSONObject jsonAddOnObj = addOnListAsJSONArr.getJSONObject(i);
            // The "name" field holds an add-on id, not a display name. Example:
            // {"name":"12","count":"3"} becomes the pair {12L, 3}. A non-numeric value throws, and
            // the exception propagates out of setLicense.
            Long addOnPId = Long.parseLong(jsonAddOnObj.getString("name"));
            int count = Integer.parseInt(jsonAddOnObj.getString("count"));
            Object[] addObj = {addOnPId, count};
            userAddOns.add(addObj);
        }
        return userAddOns;
    }
    
}
