/*
 * Answers two requests about the limit on concurrent guest users, chosen by the TASK parameter.
 * GETERRORMESSAGE returns a localized error text that names the org admin's email address.
 * SENDERRORMAIL emails a notice about the user who hit the limit, with the licensed count and the
 * client IP. Both paths share one JSON object written at the end, and GET requests are handled the
 * same way as POST.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.onpremise.payments.ZROPLicense;
import com.adventnet.zoho.db.onpremise.server.mail.OPMailUtil;
import com.adventnet.zoho.db.onpremise.server.util.InstallTxt;
import com.google.gson.JsonObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZROPPublishUserMailerServlet extends HttpServlet{

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		JsonObject resultJson = new JsonObject();
		ZDBRequest zdbRequest = new ZDBRequestHttpImpl(req);
		String task = zdbRequest.getParam("TASK");

		// Any TASK value other than the two handled here falls through, and the response is an
		// empty JSON object.
		if(task.equals("GETERRORMESSAGE"))
		{

			// The message key receives "Concurrent Guest" as the user label and the org admin's
			// address as the contact.
			resultJson.addProperty("PUSERERRORMESSAGE", I18NAPI.get(zdbRequest).f("zrop.puser.exceed.error", "Concurrent Guest", InstallTxt.getOrgAdminEmailId()));
		}
		else if(task.equals("SENDERRORMAIL"))
		{
			String emailID = zdbRequest.getParam("EMAILID");

			String ip = req.getHeader("x-forwarded-for");
			if ( ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
				ip = req.getHeader("Proxy-Client-IP");
			}
			if ( ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
				ip = req.getHeader("WL-Proxy-Client-IP");
			}
			if ( ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
				ip = req.getRemoteAddr();
			}

			try {
				// The body arguments are positional and must match the placeholders of the body
				// key; the count comes from the "PublishUser" license category.
				OPMailUtil.send(I18NAPI.get(zdbRequest).f("zrop.puser.exceedmail.subject", ZADomainAPI.getProductName()),I18NAPI.get(zdbRequest).f("zrop.puser.exceedmail.body", "Concurrent Guest","Concurrent Guests" , ZROPLicense.getInstance().getLicenseCategoriesForApplication().get("PublishUser").getLicenseCount(),emailID,ip,ZADomainAPI.getProductName(),"Concurrent Guests" ,"Concurrent Guest",ZADomainAPI.getSupportMailId()) , InstallTxt.getOrgAdminEmailId(), OPMailUtil.getAdminEmailId());
			} catch (Exception e) {
				// A mail failure is only printed, so the client still gets an empty JSON object.
				e.printStackTrace();
			}
		}
		resp.setContentType("text/json");
		resp.getWriter().println(resultJson);

	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException 
	{
		doPost(req,resp);
	}

}
