/*
 * Handles an admin login request during initial setup. For task loginAsAdmin with a non-empty
 * admin username, it reads a system property flag that records whether a template has been
 * populated. Only when that flag holds does it call InitialSetup.invokeActionForAPlusPlugin with
 * the admin credentials, email and language. The outcome is written as plain text of a Properties
 * object holding status and message.
 */
package com.adventnet.zoho.db.onpremise.servlets;

import com.adventnet.zoho.db.qa.InitialSetup;
import com.adventnet.zoho.db.util.ZDBUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AplusInitServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(AplusInitServlet.class.getName());

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Stays empty for any other task or for a blank username, so the response body is then
		// just the empty properties text.
		Properties resultProp = new Properties();
		String status = "failed";
		try{
			String task = req.getParameter("task");
			String adminusername = null;
			String adminPwd = null;
			String adminEmailId = null;
			String language = null;
			adminusername = req.getParameter("adminUsername");
			adminPwd = req.getParameter("adminPwd");
			adminEmailId = req.getParameter("adminEmail");
			language = req.getParameter("language");
			// A missing task parameter makes task.equals throw; the outer catch then leaves
			// resultProp empty.
			if(task.equals("loginAsAdmin") && adminusername != null && !"".equals(adminusername)) {
				boolean isTemplatePopulated = false;
				String message = "";
				try {
					LOGGER.log(Level.INFO, "going to chk whether sdpTemplate has populated or not");
					String sdpTemplateFlagKey = "ME_ServiceDesk_Plus_Analytics_Template_Populated";
					String sdpTemplatePopulated = ZDBUtil.getZdbSysProbValue(sdpTemplateFlagKey);
					LOGGER.log(Level.INFO, "sdpTemplatePopulated : {0}",sdpTemplatePopulated);
					// Only the exact string "true" counts; a null, absent or differently cased
					// value leaves the flag false.
					if("true".equals(sdpTemplatePopulated)) {
						isTemplatePopulated = true;
					}
				}catch(Exception e) {
					LOGGER.log(Level.SEVERE, "Problem in checking isTempDBPopulated.. {0}",e.getMessage());
					message = "Template poulation failed";
				}				
				if(isTemplatePopulated) {
					try {
						LOGGER.log(Level.INFO, "loginAsAdmin called..");
		 				InitialSetup.invokeActionForAPlusPlugin("/ZDBHome.cc?", adminusername, adminPwd, adminEmailId, language, req);
						// Reached only if the invoke call returns normally; any exception leaves
						// status as "failed".
						status = "success";
					}
					catch(Exception e)
					{
						LOGGER.log(Level.SEVERE, "Problem in invoke login actionForAPlusPlugin call.. {0}",e.getMessage());
						message = "Login action failed";
					}	
				}else {
					message = "Template poulation failed";
				}
				resultProp.setProperty("status", status);
				resultProp.setProperty("message", message);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		resp.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = resp.getWriter();
		// Properties prints in its map form, for example {status=success, message=}.
		out.println(resultProp);
	}
}
