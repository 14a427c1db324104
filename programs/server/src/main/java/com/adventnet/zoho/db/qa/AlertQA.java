/*
 * Runs a scheduled QA pass over the alerts of one database and emails an HTML report of the
 * results. schedule registers a one-time job about two minutes ahead inside a transaction, under
 * ALERT_QA_SCHEDULE and keyed by the database id. When that job fires, executeTask loads the
 * expected status of each alert from a reference JSON file, invokes every alert of the database,
 * and compares each outcome with its expected status. Each outcome is recorded in the shared
 * RUNNINGALERTS map. getMilestoneName supplies a build label for the mail subject, readFile loads
 * the reference file, and sendEmail delivers the report over SMTP.
 */
package com.adventnet.zoho.db.qa;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.zoho.reports.alert.Alert;
import com.zoho.reports.alert.AlertUtil;
import com.zoho.sas.container.AppResources;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertQA extends ZRTask
{
	/**
	 * Maps an alert name to its last observed invocation result and is shared across runs and
	 * threads; a later run overwrites an entry with the same name, and nothing here ever clears
	 * the map.
	 */
	public static final Map<String,Boolean> RUNNINGALERTS = new ConcurrentHashMap<>() ;
	/**
	 * Holds the schedule name, the task class and the name of the input variable; executeTask
	 * reads entry 2, "DBID", back from the task inputs to learn which database to process.
	 */
	public static final String[] ALERTQA_SCH_INFO = new String[]{"ALERT_QA_SCHEDULE","com.adventnet.zoho.db.qa.AlertQA","DBID"};
    public static final Logger LOGGER = Logger.getLogger(AlertQA.class.getName());
    public AlertQA()
	{}
	
	/**
	 * Returns the map's toString, for example {Sales Alert=true}, so alerts recorded by earlier
	 * runs are still listed.
	 */
	public static String getCompletedAlerts() {
		return RUNNINGALERTS.toString();
	}
	/**
	 * The anonymous transaction body writes the new schedule id into callback[0], since a
	 * one-element array is the only way the result gets out of invokeInTransaction; the method
	 * then returns that slot.
	 */
	public static  Long schedule(Long dbid, ZDBRequest req) throws Exception
	{
		Object[] callback = new Object[1];
		 
		ZDBPackageAccessUtil.InvokeInsideTransaction trans = new ZDBPackageAccessUtil.InvokeInsideTransaction()
		{
			@Override
			public boolean executeCode( Object callBackData ) throws Exception 
			{
                // 2 * 60 * 1000 = 120000 ms, which asks for a one-time scheduler name about two
                // minutes out.
                long twoMins = 2 * 60 * 1000;
				String schedulerName =  ZDBSchedulerUtil.getOneTimeSchedulerName(twoMins);
				DBConfig dbConfig = ZDBCacheAPI.getDBConfig(dbid, req);
				Long id =  ZDBSchedulerUtil.updateSchedule(String.valueOf(dbid), "java.lang.Long", schedulerName,ALERTQA_SCH_INFO,true,dbConfig.getDBOwnerZuId(),"Etc/UTC");
                ((Object[]) callBackData)[0] = id;
                return true;
			}
		};
		ZDBPackageAccessUtil.invokeInTransaction(trans, callback, 6000);
		return (Long) callback[0];	
	}
    public static Long getInstanceID(Long dbid) throws Exception
    {
        
       // Passes dbid twice: first as the lookup id, and again as a string matched against the DBID
       // input of the ALERT_QA_SCHEDULE job.
       return  ZDBSchedulerUtil.getInstanceId(dbid,"ALERT_QA_SCHEDULE",ALERTQA_SCH_INFO[2],dbid.toString());
    }
    @Override
	public void executeTask(TaskContext taskContext)
	{
        
        try
        {
          
            Long dbid = null;
            // A missing or non-numeric DBID input makes parseLong throw; the outer catch logs the
            // error, and no email is sent.
            dbid = Long.parseLong(taskContext.getZRDefTaskInputsVarValMap().get("DBID"));
            URL url = null;
            Long indivSyncStartTime = 0l;
            Long indivSyncEndTime = 0l;
            Long totalTime = 0l;
            boolean alertSt = true;
            String messageSub = null;
            String result = null;
            String milestoneName = null;
            StringBuffer emailMessage =new StringBuffer();
            ZDBRequest req= new ZDBRequestInternalThreadImpl( ZDBSecurityAPI.getFullName(), "qa@reports.example", "ALERT_QA_SCHEDULE", ZDBSecurityAPI.getZUID().longValue() );
            indivSyncStartTime = System.currentTimeMillis();
            milestoneName = getMilestoneName();
            // readFile returns an empty string when it fails, and new JSONArray("") throws, so a
            // missing reference file ends the run in the outer catch.
            String jsonData =   AlertQA.readFile(AppResources.getProperty("service.startPath")+"/qa/ZAREFIMGDIR/AlertRefFile.json");
            JSONArray jsonArrDum = new JSONArray(jsonData);
            HashMap<String,String> resultCheck = new HashMap<>();
            String value = null;
            String key = null;
            // Builds a map from alert name to expected status string; if a name appears twice in
            // the file, the later status wins.
            for(int i=0 ;i<jsonArrDum.length();i++)
            {
                JSONObject alertObj = jsonArrDum.getJSONObject(i); 
                key = alertObj.getString("Alert Name");
                value = alertObj.getString("Status");
                resultCheck.put(key,value);
            }
            String htmlnewline ="<br/>";
            String alertResut = null;
            emailMessage.append(htmlnewline+htmlnewline+"<b>Alert Status</b>"+htmlnewline);
            emailMessage.append("<table border=1><th>Alert Count</th><th>Testcase ID</th><th>Alert ID</th><th>Description</th><th>Status</th><th>Jep Alert</th><th>Alert Condition</th>");
            emailMessage.append(htmlnewline);
            JSONArray jsonArr = AlertUtil.fetchListOfAlertsByDB(req,dbid);
            for(int i=0;i<jsonArr.length();i++)
            {
                int count = i+1;
                Long alertId = Long.parseLong(jsonArr.getJSONObject(i).getString("alertid"));
                String alertName = jsonArr.getJSONObject(i).getString("name");
                AlertUtil.fetchAlertDetails(req ,alertId);
                try
                {
                    
                    // Boolean.parseBoolean(null) is false, so an alert missing from the reference
                    // file is expected to be false. Only the text "true", in any case, counts as
                    // true.
                    boolean compareResult = Boolean.parseBoolean(resultCheck.get(alertName));
                    alertSt = AlertUtil.invokeAlert(alertId);
                    // For example, an expected status of "true" with invokeAlert returning false
                    // gives "Failed".
                    alertResut = (compareResult==alertSt)?"Success" : "Failed";
                }catch(Exception e)
                {
                    // alertSt is reset here, so the report and RUNNINGALERTS show false for an
                    // alert whose invocation threw.
                    alertSt = false;
                    alertResut = "No Ref / New File";
                }
                Alert alert = new Alert(alertId,req);
                boolean jepAlert = alert.checkAlertJep();
                emailMessage.append("<tr><td>"+count+"</td>");
                // The test case id is the view name plus the 1-based position; for example, the
                // third alert on view Orders gives "Orders_3".
                emailMessage.append("<td>"+jsonArr.getJSONObject(i).getString("viewname")+'_'+count+"</td>");
                emailMessage.append("<td>"+alertId+"</td>");
                emailMessage.append("<td>"+jsonArr.getJSONObject(i).getString("name")+"</td>");
                emailMessage.append("<td>"+alertSt+"</td>");
                emailMessage.append("<td>"+jepAlert+"</td>");
                emailMessage.append("<td>"+alertResut+"</td></tr>");
                // The map is keyed by alert name, so two alerts with the same name in one database
                // leave only the later result.
                AlertQA.RUNNINGALERTS.put(jsonArr.getJSONObject(i).getString("name"),alertSt);
                // Waits 2 s after every alert, so a run over N alerts takes at least 2N seconds,
                // and that wait is included in the reported total time.
                Thread.sleep(2000); 
            }
            emailMessage.append("</table>");
            indivSyncEndTime = System.currentTimeMillis();
            // Integer division gives whole seconds; for example, 125400 ms becomes 125.
            totalTime = (indivSyncEndTime-indivSyncStartTime)/1000;
            emailMessage.append(htmlnewline+htmlnewline+"Total Time Taken (sec) : "+totalTime);
               
            messageSub = "Alert Automation Result : "+milestoneName ;
            AlertQA.sendEmail(emailMessage.toString(), messageSub,"qa.lead@reports.example,qa.member@reports.example,qa.manager@reports.example", "");
            
        }catch(Exception e)
        {
            // Any exception stops the remaining alerts and skips the email; the only trace of the
            // failure is this log entry.
            LOGGER.log(Level.SEVERE, "Error in executeTask Alert", e); 
        }
    }
         /**
          * Picks a default milestone URL from the server URL, lets the qa.milestone.url setting
          * override it, then scans the fetched text. The result is the text after "Build_Comment="
          * on the last line that contains it, or null if no line does. On an IOException it falls
          * back to the current date string.
          */
         public static String getMilestoneName() throws IOException
         {
             
            String milestoneName =null;
            String milestoneUrl =null;
            try
            {
             URL url =null;
              ZDBRequest req= new ZDBRequestInternalThreadImpl( ZDBSecurityAPI.getFullName(), "qa@reports.example", "ALERT_QA_SCHEDULE", ZDBSecurityAPI.getZUID().longValue() );
              String reportsUrl = req.getServerURL();
               milestoneUrl = reportsUrl.contains("https://analytics")
                    ? "https://analytics.example/TestEngine?ZDBACTION=SENDFILE&FILENAME=zohoreports.txt"
                    : reportsUrl.contains("https://preanalytics")
                            ? "https://preanalytics.example/TestEngine?ZDBACTION=SENDFILE&FILENAME=zohoreports.txt"
                              : "http://qa-host.example:8080/TestEngine?ZDBACTION=SENDFILE&FILENAME=zohoreports.txt";
              milestoneUrl = ZDBGlobalSettings.get("qa.milestone.url", milestoneUrl);
              url = new URL(milestoneUrl);
              if(url!= null)
              {
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                try
                {
                String inputLine;
                String comment = "Build_Comment=";
                  while ((inputLine = in.readLine()) != null)
                  {
                      if(inputLine.contains(comment))
                      {
                          // The substring starts right after the prefix length and ends at the
                          // trimmed length; for example, "Build_Comment=M12" gives "M12".
                          milestoneName = inputLine.substring(comment.length(),inputLine.trim().length());
                      }
                  }
                }
                finally
                {
                  // Closes the stream in finally so the connection is released even if reading a
                  // line throws.
                  in.close();
                }
              }else
              {
                  Date date = new Date();
                  milestoneName = date.toString();
              }
                  return milestoneName;
            }catch (IOException e) {
                e.toString();
                Date date = new Date();
                milestoneName = date.toString();
                return milestoneName;
                 }
            
         }
		/**
		 * Joins the lines with no separator between them, which does not matter for JSON input. It
		 * logs any failure and then returns an empty string.
		 */
		public static String readFile(String filename)
         {
         String result = "";
         try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
         StringBuilder sb = new StringBuilder();
         String line = br.readLine();
        while (line != null) {
        sb.append(line);
        line = br.readLine();
    }
     result = sb.toString();
        }catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error in readFile", e); 
        }
        return result;
        }
        /**
         * toMailId may list several addresses separated by commas. A CC header is added only when
         * ccMailId is not an empty string, and ccMailId must not be null because equals is called
         * on it.
         */
        public static void sendEmail(String eMessage,String subject,String toMailId,String ccMailId) throws Exception
        {
            try
            {
                 //Setup the mail server
                 Properties props = System.getProperties();
                 // The properties object is the JVM-wide system properties, so these SMTP settings
                 // stay in place for the whole process.
                 props.put("mail.smtp.host", ZDBGlobalSettings.get("qa.mail.smtp.host", "smtp"));
                 props.put("mail.smtp.auth", "true");
                 Authenticator auth = new Authenticator()
                 {
                    //override the getPasswordAuthentication method
                       protected PasswordAuthentication getPasswordAuthentication() {
                       return new PasswordAuthentication("reports-ubuntu2", "<SMTP_PASSWORD>");
                     }
                 };
                 // getDefaultInstance creates one shared session on first use and reuses it later,
                 // so a changed host setting has no effect after the first mail.
                 Session session = Session.getDefaultInstance(props,auth);
                 Message msg = new MimeMessage(session);
                msg.setFrom(new InternetAddress("qa@reports.example"));
                msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toMailId, false));
                if(!ccMailId.equals(""))
                {
                    msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(ccMailId, false));
                }
                msg.setSubject(subject);
                msg.setContent(eMessage, "text/html; charset=utf-8");
                msg.setSentDate(new Date());
                Transport.send(msg);
            }catch (Exception e)
                {
                        LOGGER.log(Level.SEVERE, "Error in sendEmail in AlertQA", e); 
                    // Rethrows after logging so the caller sees the failure; in executeTask the
                    // outer catch then logs it a second time.
                    throw e;
                }
        }
}
