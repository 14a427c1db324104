/*
 * Serves the license screens. When a view is built, it hands the ZROPLicense singleton to the page
 * for the license summary. On an event, it registers a license or downgrades the edition and
 * writes a JSON reply straight to the response. The ZDBACTION request parameter chooses the branch
 * in both methods. A ZROPLicenseException becomes an error reply carrying the reason's translated
 * message; other exceptions propagate to the caller.
 */
package com.adventnet.zoho.db.onpremise.payments;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.zoho.db.common.TxnViewController;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.i18n.I18NMap;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.adventnet.zoho.db.onpremise.settings.ZROPTrashDBUtil;
import com.adventnet.zoho.db.onpremise.tools.ZROPSupportUtil;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.util.ZDBUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.json.JSONObject;

public class ZROPLicenseController extends TxnViewController
{

 @Override
    public void updateViewModel( ViewContext ctx ) throws Exception
    {
        ZDBRequest req = new ZDBRequestHttpImpl(ctx.getRequest());
        HttpServletRequest request = ctx.getRequest();
        String zdbAction = req.getRequiredParam("ZDBACTION");

        // Only LICENSESUMMARY sets anything; any other action leaves the request unchanged.
        if ("LICENSESUMMARY".equals(zdbAction))
        {
            request.setAttribute("LicenseObject", ZROPLicense.getInstance());
        }
    }

    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        ZDBRequest req = new ZDBRequestHttpImpl(viewCtx.getRequest());
        String action = req.getRequiredParam("ZDBACTION");
        long zuId = ZDBSecurityAPI.getZUID();
        // The content type is set before any branch runs, so an unmatched action still gets this
        // type with nothing written to the body.
        response.setContentType("text/json");
        I18NMap i18n = I18NAPI.get(req);
        if ("REGISTERLICENSE".equals(action)) {
            try {
                // Outside an on-premise build, nothing runs and nothing is written. Build-info
                // logging and the feedback task run only after registerLicense returns without
                // throwing.
                if(ZDBUtil.IS_ONPREMISE_BUILD) {
                    ZROPLicenseUtil.registerLicense(request, Long.valueOf(zuId));
                    ZROPSupportUtil.insertBuildInfoToLogs();
                    ZROPInitialSetup.addFeedBackFormPopuptask();
                    // On success the message key is sent untranslated, while the error path
                    // translates its reason first.
                    response.getWriter().print(new JSONObject().put("message", "zrop.register.license.js.success").put("status","success"));
                }
            }
            catch(ZROPLicenseException licException) {
                response.getWriter().print(new JSONObject().put("message", i18n.g(licException.getReason().getMessage())).put("status","error"));
            }
        }
        if ("DOWNGRADE".equals(action))
        {
            try {
                JSONObject json = ZROPLicenseUtil.downgrade(request);
                json.put("status", "success");
                boolean isThereTrashDb =  ZROPTrashDBUtil.canShowTrashDBs(req);
                // Points to trash management when ZROPTrashDBUtil says trash databases can be
                // shown, and to the license tab otherwise.
                json.put("redirectTo", isThereTrashDb ? "/ZROPSettingsNew.cc#trashdbmanagement"  : "/ZROPSettingsNew.cc#licencetab");
                response.getWriter().print(json);
            }
            catch(ZROPLicenseException licException) {
                licException.printStackTrace();
                response.getWriter().print(new JSONObject().put("message", i18n.g(licException.getReason().getMessage())).put("status","error"));
            }
        }
        // Returns no forward; the JSON already written is the whole reply.
        return null;
    }

}
