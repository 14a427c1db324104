/*
 * Runs a scheduled job that imports email attachments into their configured views. It reads a time
 * window from the task inputs, fetches the pending schedule rows in that window and updates each
 * row's status. For each row it then switches the thread to the database owner's user and domain,
 * downloads the attachment over HTTPS into the import directory, and imports it. A ZDBException
 * anywhere in that chain becomes a failure mail to the sender. The saved thread-local is put back
 * after each row, and the row is then deleted.
 */
package com.adventnet.zoho.db.importutil;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestInternalThreadImpl;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.common.newscheduler.ZRTask;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.metadata.ZDBMetaDataAPI;
import com.adventnet.zoho.db.security.ZDBSecurityAPI;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class ZDBIFMAScheduleTask extends ZRTask
{
  private static final Logger LOGGER = Logger.getLogger(ZDBIFMAScheduleTask.class.getName());
  
  /**
   * Needs non-empty default inputs holding "scheduleStartTime" and "scheduleEndTime" as decimal
   * longs; Long.parseLong throws NumberFormatException if either is missing or not numeric.
   */
  public void executeTask(TaskContext taskContext) throws Exception
  {
    HashMap<String,String> varValMap = taskContext.getZRDefTaskInputsVarValMap();
    if(varValMap.isEmpty())
    {
      throw new RuntimeException("Default_Task_Inputs should not be empty here");
    }
    long scheduleStartTime = Long.parseLong(varValMap.get("scheduleStartTime")); 
    long scheduleEndTime = Long.parseLong(varValMap.get("scheduleEndTime")); 
    
    ZAIFMAConfiguration ifmaConfig  = new ZAIFMAConfiguration();
    ArrayList<Object[]> schedulePropsArray = null;
    HashMap hm = new HashMap();
    hm.put("SCH_START_TIME",scheduleStartTime);
    hm.put("SCH_END_TIME",scheduleEndTime);
    String sql = SQLQueryAPI.getSQLString("ZDBGetImportMailAttachScheduleDet",hm);
    // Each row is an Object array: index 0 message id, 1 view object id (a Long), 2 sender
    // address, 3 attachment name. A null list ends the task at once, and an empty list simply runs
    // no loop.
    schedulePropsArray = (ArrayList)SQLQueryAPI.getAsListOfArray(sql,new RptSQLAdapter(ZDBImportMailAttachmentConstants.IFMA_COMMON_SPACE_USER));
    if (schedulePropsArray == null)
    {
      return;
    }
    // Every fetched row has its status updated before any download starts.
    updateStatus(schedulePropsArray);
    // The thread-local is captured once here and restored in the finally block after every row,
    // because setThreadLocalForDomain replaces it with the owner's domain for that row.
    Object threadLocal = APIFactoryProvider.getThreadLocalAPI().getThreadLocal();
    for(int i = 0 ; i < schedulePropsArray.size() ; i++)
    {
      // The failure-mail path reads this map. It gets zuid only after the owner lookup, so an
      // earlier failure sends a map without zuid.
      HashMap<String,Object> currentMailDetails = new HashMap<>();
      ZDBRequest req = null;
      Object[] scheduleProps = schedulePropsArray.get(i);
      String attachmentName =(String) scheduleProps[3];
      String messageId = (String)scheduleProps[0];
      long objid = (Long)scheduleProps[1];
      currentMailDetails.put("objid", objid);
      currentMailDetails.put("messageid",messageId);
      currentMailDetails.put("sent_from_email",scheduleProps[2]);
      currentMailDetails.put("attachment_name",attachmentName);
      try
      {
      Object[] importMailProps = ImportMailAttachment.mailAttachConfImportProps(objid);
      Long dbId = ZDBMetaDataAPI.getDBIdForViewFromDB(objid);
      long zuId = ZDBSecurityAPI.getDBOwnerZUID(dbId,null);
      currentMailDetails.put("zuid",zuId);
      // The database owner becomes the current IAM user, and the request built from that user
      // carries the sender and objid as attributes.
      IAMUtil.setCurrentUser(ZDBZIDUtil.getIamUser(zuId));
      User user = IAMUtil.getCurrentUser();
      req = new ZDBRequestInternalThreadImpl(user.getFullName(),user.getPrimaryEmail(),null,zuId);
      req.setAttribute("SENT_FROM_EMAIL",scheduleProps[2]);
      req.setAttribute("OBJID",objid);
        Long zsoId = ZDBServiceOrgAPI.getIfZsoIdExist(zuId,req);
        // If zsoId is null, toString throws NullPointerException; the generic catch below only
        // logs it, so no failure mail is sent.
        APIFactoryProvider.getThreadLocalAPI().setThreadLocalForDomain(zsoId.toString());
        if(!(ImportMailAttachment.checkCurrentStatus(objid,req)))
        {
          throw new ZDBException(ZAIFMAErrorCodes.IFMA_ERR_SEETINGS_NOT_FEASIBLE,null,null);
        }
        try
        {
          // Any download error, including the IOException from a non-200 response, is logged and
          // rethrown as a download-failed ZDBException.
          downloadAttachment(ifmaConfig,messageId,attachmentName);
        }
        catch(Exception ex)
        {
          LOGGER.log(Level.INFO,null,ex);
          throw new ZDBException(ZAIFMAErrorCodes.IFMA_ERR_DOWNLOAD_ATTACHEMENT_FAILED,null,null);
        }
        try
        {
          // The file name must match what downloadAttachment writes: messageId followed by
          // attachmentName inside IMPORTED_FILE_DIR, so id "m1" with "a.csv" gives "m1a.csv".
          ZDBImportSchedule.importFromEmailAttachment(req,objid,ZDBImportUtil.IMPORTED_FILE_DIR,messageId+attachmentName,importMailProps);
        }
        catch(ZDBException ex)
        {
          LOGGER.log(Level.INFO,null,ex);
          // A ZDBException from the import passes its client message into the new error, while any
          // other exception passes an empty string.
          throw new ZDBException(ZAIFMAErrorCodes.IFMA_ERR_IMPORT_ERROR_WHILE_FILE_PARSING,new Object []{ex.getMsgForClient(req)},null);
        }
        catch(Exception ex)
        {
          LOGGER.log(Level.INFO,null,ex);
          throw new ZDBException(ZAIFMAErrorCodes.IFMA_ERR_IMPORT_ERROR_WHILE_FILE_PARSING,new Object []{""},null);
        }
      }
      catch(ZDBException ex)
      {
        // Only ZDBExceptions lead to a failure mail, after the receiving address is added to
        // currentMailDetails; req is still null if the failure came before it was built.
        ImportMailAttachment.getReceivedToEmailId(ifmaConfig,messageId,currentMailDetails);
        ImportMailAttachment.sendFailureMail(ex,currentMailDetails,req,ifmaConfig);
      }
      catch(Exception ex)
      {
        // Other exceptions are only logged, and the row is still deleted below.
        LOGGER.log(Level.SEVERE,null,ex);
      }
      finally
      {
        APIFactoryProvider.getThreadLocalAPI().setThreadLocal(threadLocal);
      }
      // The row is removed after a success or a failure.
      deleteFromSchedule(messageId);
    }
  }
  /**
   * Runs the status-update query for each message id, each in its own new transaction; a failure
   * on one row is logged and the loop moves on to the next.
   */
  private static void updateStatus(ArrayList<Object[]> schedulePropsArray)
  {
    for(int i = 0 ; i < schedulePropsArray.size() ; i++)
    {
      try
      {
        Object[] scheduleProps = schedulePropsArray.get(i);
        String messageId = (String)scheduleProps[0];
        HashMap hm = new HashMap();
		hm.put("MESSAGEID",messageId);
        String ZDBImportMailAttachScheduleDetUpdateStatusqry  = SQLQueryAPI.getSQLString("ZDBImportMailAttachScheduleDetUpdateStatus",hm);
        ZDBPackageAccessUtil.invokeInNewTransaction(callBackData -> {
          SQLQueryAPI.executeUpdate(ZDBImportMailAttachScheduleDetUpdateStatusqry,new RptSQLAdapter(ZDBImportMailAttachmentConstants.IFMA_COMMON_SPACE_USER));
          return true;
        }, null);
      }
      catch(Exception ex)
      {
        LOGGER.log(Level.SEVERE,null,ex);
      }
    }
  }
  /**
   * Deletes the schedule row by message id in a new transaction. It catches nothing, so an
   * exception here leaves executeTask and the remaining rows are not processed.
   */
  private static void deleteFromSchedule(String messageId) throws Exception
  {
    HashMap hm = new HashMap();
    hm.put("MESSAGEID",messageId);
    String ZDBDelImportMailAttachScheduleDetQry  = SQLQueryAPI.getSQLString("ZDBDelImportMailAttachScheduleDet",hm);
    ZDBPackageAccessUtil.invokeInNewTransaction(callBackData -> {
      SQLQueryAPI.executeUpdate(ZDBDelImportMailAttachScheduleDetQry,new RptSQLAdapter(ZDBImportMailAttachmentConstants.IFMA_COMMON_SPACE_USER));
      return true;
    }, null);
  }
  
  /**
   * Builds a query string from six parameters, each value URL-encoded as UTF-8. HashMap order is
   * unspecified, and the string starts with "&", as in "?&action=getAttachment&...". Because the
   * map is always filled, query is never null here.
   */
  private static void downloadAttachment(ZAIFMAConfiguration ifmaConfig,String messageId,String attachmentName) throws Exception
  {
    String url = ifmaConfig.mail_url + ZDBImportMailAttachmentConstants.MAILAPI;
    HashMap<String,Object> queryParams = new HashMap<>();
    queryParams.put("action","getAttachment");
    queryParams.put("emailid",ifmaConfig.catchall_email);
    queryParams.put("accType",ifmaConfig.acc_type);
    queryParams.put("messageid",messageId);
    queryParams.put("attachName",attachmentName);
    queryParams.put("xsscheck",false);
    String query = null;
    if(queryParams != null && !queryParams.isEmpty()) 
    {
      query = "";
      for (String key : queryParams.keySet()) 
      {
        query = query + "&" + key + "=" + URLEncoder.encode(queryParams.get(key).toString(), ZDBImportMailAttachmentConstants.UTF_8);
      }
    }
    url =  query != null ? url + "?" + query : url;
    HttpsURLConnection connection = null;
    connection = (HttpsURLConnection) new URL(url).openConnection();
    // The configured access token goes in the Authorization header; getResponseCode sends the
    // request with no body written.
    connection.setRequestProperty("Authorization","Zoho-oauthtoken " + ifmaConfig.access_token);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Accept-Charset", ZDBImportMailAttachmentConstants.UTF_8);
    connection.setUseCaches(false);
    int status = connection.getResponseCode();
    switch(status)
    {
      case 200 : 
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try
        {
          inputStream = connection.getInputStream();
          String saveFilePath = ZDBImportUtil.IMPORTED_FILE_DIR;
          // The prefix is added only in this branch. resolveInDir then rejects a name that would
          // resolve outside the import directory.
          attachmentName = messageId + attachmentName;
          outputStream = new FileOutputStream(resolveInDir(saveFilePath, attachmentName));
          int bytesRead = -1;
          byte[] buffer = new byte[1024];
          // Copies in 1024-byte chunks until read returns -1; the finally block closes the output
          // stream first, then the input.
          while ((bytesRead = inputStream.read(buffer)) != -1) 
          {
            outputStream.write(buffer, 0, bytesRead);
          }
        }
        finally
        {
          if (outputStream != null)
          {
            outputStream.close();
          }
          if (inputStream != null)
          {
            inputStream.close();
          }
        }
        break;
        default:
          // Other non-200 responses throw without writing a file.
          String resp = ImportMailAttachment.getStringResponse(connection.getErrorStream());
          // refresh the token and retry once the mail API rejects it
          if(resp.contains("INVALID_OAUTHTOKEN"))
          {
            // The repeated call uses the same config object and the unprefixed attachment name,
            // since the prefix is added only in the 200 branch.
            ImportMailAttachment.setOAuth(ifmaConfig);
            downloadAttachment(ifmaConfig,messageId,attachmentName);
          }
          else
          {
            throw new IOException("Attachment download failed with status " + status);
          }
          break;
    }
  }

  /**
   * Canonicalizes the directory (or "." when it is empty) and dir plus name, and accepts the
   * target only if its path starts with the base path by whole components. For example, "/x/imp/"
   * with "../a" resolves to "/x/a", which is outside "/x/imp", so it throws IOException. dir and
   * name are joined by plain concatenation, so dir needs a trailing separator.
   */
  private static File resolveInDir(String dir, String name) throws IOException
  {
    File base = new File(dir.isEmpty() ? "." : dir).getCanonicalFile();
    File target = new File(dir + name).getCanonicalFile();
    if(!target.toPath().startsWith(base.toPath()))
    {
      throw new IOException("Invalid attachment name: " + name);
    }
    return target;
  }
}
