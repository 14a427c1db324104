/*
 * Scheduled job that removes unused DFS files through DFSUtil.deleteUnusedFromDFS. A failure is
 * not thrown on to the scheduler. The job logs it, mails the stack trace to the monitoring list
 * unless this is an on-premise build, and then records the exception against an internal system
 * request.
 */
package com.adventnet.zoho.db.dfs;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.domain.ZDBDomainMap;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.staticcontent.ZDBContentCacheServlet;
import com.adventnet.zoho.db.util.IPUtil;
import com.adventnet.zoho.db.util.ZDBMailUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.sas.container.AppResources;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DFSFileDeleteTask extends ZRTask{
	
	Logger logger = Logger.getLogger(DFSFileDeleteTask.class.getName());
	private static final String WARN_MAIL_PREFIX = "Problem in deleting the DFSFiles refer the error.\n\n";
	
	public void executeTask(TaskContext tc) throws Exception 
	{
		logger.log(Level.FINE, "Entered ZDBDFSFileDelete Scheduler");
		// The internal request stands in for a user context. sendMailToTeam uses it to find the
		// default domain, and RequestLogUtil uses it for exception logging.
		ZDBRequest request = new ZDBRequestInternalThreadImpl("System Schedule","scheduler@mail.example",null,-2l);
		try
		{
			DFSUtil.deleteUnusedFromDFS();
			logger.log(Level.FINE, "Deleted ZBDFS Unused files");
		}
		catch(Exception ex)
		{
			logger.log(Level.FINE,"Error while executing ZDBDFSFileDelete scheduler", ex);
			StringWriter sw = null;
			PrintWriter pw = null;
			try 
			{
				sw = new StringWriter();
				pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				pw.flush();
				try 
				{
					// On-premise builds skip the mail. A failure while mailing is logged by
					// itself, so the original exception below is still recorded.
					if (!ZDBUtil.IS_ONPREMISE_BUILD) 
					{
						sendMailToTeam(sw.getBuffer().toString(), request);
					}
				}
				catch(Exception ex3)
				{
					RequestLogUtil.logException(request, ex3, true);
				}
			}
			finally 
			{
				try 
				{
					// If the StringWriter constructor threw, pw is still null here. Its
					// NullPointerException is swallowed by the empty catch.
					pw.close();
					sw.close();
				} 
				catch (Exception ex2) 
				{
				}
			}
			// This runs after the mail attempt and swallows ex, so the scheduler sees the task end
			// normally.
			RequestLogUtil.logException(request, ex, false);
		}
	}
	
	/**
	 * The body is the fixed prefix, the stack trace, a sign-off naming the default domain's
	 * product, and the server IP. In development mode the static CSS host is added as well.
	 */
	private static void sendMailToTeam(String error, ZDBRequest request) throws Exception 
	{
		ZDBDomainMap defDm = ZDBDomainAPI.getDefaultInst(request);
		String msg = WARN_MAIL_PREFIX + error+(getWarnMailSuffix(defDm.getProductName(request)));
		msg+="\n"+IPUtil.getServerIP();
		if(ZDBContentCacheServlet.ISDEVELOPMENTMODE)
		{
			msg += "\n"+AppResources.getProperty("static.css.host");
		}
		String subject = "Error while deleting files in DFS";
		// Recipients come from the zr.monitoring.alert.mailids global setting, with a built-in
		// address when the setting is absent.
		ZDBMailUtil.sendMonitoringMail(subject,msg,ZDBGlobalSettings.get("zr.monitoring.alert.mailids", "monitoring@mail.example"));
	}
	
	private static final String getWarnMailSuffix(String productName)
	{
		return "\n\nThank you,\n"+productName;
	}

}
