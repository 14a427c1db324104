/*
 * Static helpers for sending mail and for storing per-database default mail text. The send
 * overloads fill in defaults and pass down a chain that ends in the thirteen-argument send, which
 * hands everything to the mail API from APIFactoryProvider. sendReportInInline chooses between the
 * TransMail path and a JavaMail session path, picks inline or attachment delivery from the content
 * size, and deletes the inline image folder afterwards. Other methods check sizes, build support
 * and monitoring mails, and read or update a database's saved subject and message through named
 * SQL templates.
 */
package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.domain.ZDBDomainAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.mail.ZDBMailScheduleAction;
import com.zoho.reports.framework.query.SQLQueryAPI;
import com.zoho.reports.framework.query.TransactionOption;
import com.zoho.reports.integ.RptSQLAdapter;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Implementing the error-code interface lets the constants below be named without qualification.
 */
public class ZDBMailUtil implements ZDBMailErrorCodes, SQLQueryColConstants
{
	private static final Logger LOGGER = Logger.getLogger(ZDBMailUtil.class.getName());

	public static final String SYSTEM_GENERATED = "system_generated";
	public static final String USER_GENERATED = "user_generated";

	public static void sendToSupport(String sub,String msg,ZDBRequest req) throws Exception
	{
		// The support address serves as both recipient and sender; through the seven-argument send
		// it also becomes the reply-to, with HTML on and errors thrown.
		String supportMailId = APIFactoryProvider.getZRMailAPI().getSupportMailId(req.getDomainMap(),req);
		send(sub, msg, supportMailId, supportMailId, SYSTEM_GENERATED, req.getDomainName(), null);
	}
	
	public static String getMonitoringMailId() 
	{
		// Falls back to the built-in address when the global setting is absent.
		return ZDBGlobalSettings.get("zr.monitoring.admin.mail", "monitor@mailhost.example");
	}
	
	public static void sendBackupRestorationRequestMail(String sub, String msg) throws Exception
	{
		String toAddr = getMonitoringMailId();
		String fromAddr = "support@mailhost.example";
		// The sender is also blind-copied, and domain, cc and zsoId are passed as null.
		send(sub, msg, toAddr, fromAddr, fromAddr, true, true, null, new String[] {fromAddr}, SYSTEM_GENERATED, null, null, null);
	}

		
	public static void sendMonitoringMail(String sub, String msg, String toAddr) 
	{
		if( ZDBGeneralUtil.isDevelopmentMode() ) 
		{
			return;
		}
		String fromAddr = getMonitoringMailId();
		String server   = ZDBGeneralUtil.getAnalyticsServerUrl();
		try
		{
			// The server URL is appended to the subject, so "Disk alert" becomes "Disk alert - "
			// followed by the URL; failures are logged and never reach the caller.
			send(sub+" - "+ server, msg, toAddr, fromAddr, SYSTEM_GENERATED, null);
		}
		catch(Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Exception while sending monitoring mail ",e);
		}
	}
	
	public static void send(String sub,String msg,String toAddr,String frmAddr, String type) throws Exception
	{
		send(sub, msg, toAddr, frmAddr, type, (Long) null);
	}

	public static void send(String sub,String msg,String toAddr,String frmAddr, String type, Long zsoId) throws Exception
	{
		// The from address doubles as reply-to; HTML is on and errors are thrown.
		send(sub, msg, toAddr,frmAddr, frmAddr, true, true, null, type, null, zsoId);
	}

	public static void send(String sub, String msg, String toAddr, String frmAddr, String type ,String domainName,Long zsoId) throws Exception
	{
		send(sub, msg, toAddr,frmAddr, frmAddr, true, true, null, type, domainName, zsoId);
	}
	public static void send(String subject,String message,String toAddress,String replyto,String fromAddress,boolean isHTML,boolean isErrorNeedToThrow, String eMailSuffix, String type, String domainName,Long zsoId)  throws Exception
	{
		send(subject, message, toAddress, replyto, fromAddress,isHTML, isErrorNeedToThrow, eMailSuffix, null, type, domainName, zsoId);
	}
	
	public static void send(String subject,String message,String toAddress,String replyto,String fromAddress,boolean isHTML,boolean isErrorNeedToThrow, String eMailSuffix,String[] bcc, String type, String domainName,Long zsoId)  throws Exception
	{
		send(subject, message, toAddress, replyto, fromAddress,isHTML, isErrorNeedToThrow, eMailSuffix, bcc,type, domainName,null, zsoId);
	}
	/**
	 * Every other send overload ends here; cc and bcc arrive as null from the shorter forms.
	 */
	public static void send(String subject,String message,String toAddress,String replyto,String fromAddress,boolean isHTML,boolean isErrorNeedToThrow, String eMailSuffix,String[] bcc, String type, String domainName,String[] cc,Long zsoId )  throws Exception
	{
		APIFactoryProvider.getZRMailAPI().send(subject, message, toAddress, replyto, fromAddress, isHTML, isErrorNeedToThrow, eMailSuffix, bcc, type, domainName,cc, zsoId);
	}
	
	/** Sends the mail whose subject and text are the given i18n keys, in the request's language, filled with the arguments. */
	public static void constructAndSend(String subKey, String msgKey, String toAddress, String replyto, String fromAddress, String type, String domainName, String[] bcc, String[] cc, String eMailSuffix, Long zsoId, boolean isHTML, boolean isErrorNeedToThrow, ZDBRequest req, Object... msgArgs) throws Exception
	{
		// The same msgArgs fill both keys, so placeholders in the subject and the message index
		// one shared array.
		String subject = I18NAPI.getValForRequest(req, subKey, msgArgs);
		String message = I18NAPI.getValForRequest(req, msgKey, msgArgs);
		send(subject, message, toAddress, replyto, fromAddress, isHTML, isErrorNeedToThrow, eMailSuffix, bcc, type, domainName, cc, zsoId);
	}

	/**
	 * A file over 15 MB throws: exactly 15 × 1048576 bytes gives 15.0 and passes, one byte more
	 * fails. No throws clause is declared, so ZDBException is unchecked.
	 */
	public static void throwsExceptionIfFileSizeExceed(File file)
	{
		double fileSizeInMB = ( file.length() ) / (1024.0*1024.0);
		if( fileSizeInMB > 15 )
		{
			throw new ZDBException(FILE_SIZE_EXCEEDED,null,null);
		}
	}
	
	/**
	 * Adds the string's char count, treated as bytes, to the sizes of .jpg and .jpeg files in the
	 * folder, with case-sensitive suffixes and other files ignored; 524288 chars plus one
	 * 1048576-byte image gives 1.5.
	 */
	public static double getContentSizeInMB(String htmlData, String inlineAttachmentFolder) throws Exception
	{
		double fileSizeInMB;
		fileSizeInMB = (htmlData.length()) / (1024.0*1024.0);
		if( inlineAttachmentFolder != null )
		{
			File file = new File(inlineAttachmentFolder);
			File[] files = file.listFiles();
			for( File f : files )
			{
				if( f.getName().endsWith(".jpg") || f.getName().endsWith(".jpeg") )
				{
					fileSizeInMB += ( f.length() ) / (1024.0*1024.0);
				}
			}
		}
		return fileSizeInMB;
	}
	
	public static void sendAttachments(String subject,String message,String[] emailIds,String replyto,String fromAddress, String eMailSuffix,Map<String,File> attachments, String domainName,Long zsoId) throws Exception
  	{
  		APIFactoryProvider.getZRMailAPI().sendAttachments(subject, message, emailIds, replyto, fromAddress, eMailSuffix, attachments, domainName,zsoId);
  	}
 
	public static void sendAttachment(String subject,String message,File attachment,String[] emailIds,String replyto,String fromAddress,String eMailSuffix,String fileName,String fileExt,int counter, String domainName,Long zsoId) throws Exception
  	{	
		APIFactoryProvider.getZRMailAPI().sendAttachment(subject, message, attachment, emailIds, replyto, fromAddress, eMailSuffix, fileName, fileExt, counter, domainName,zsoId);
  	}
  	
  	/**
  	 * Sends a report either as inline HTML or as an attachment. The caller hands over the
  	 * folderName folder, which is deleted when this returns or throws.
  	 */
  	public static void sendReportInInline(String subject,String message,File attachment,String[] emailIds,String replyto,String fromAddress,String eMailSuffix,String fileName,String fileExt,String htmlContent,String folderName,String domainName,Long zsoId) throws Exception
  	{
  		// A null or whitespace-only subject becomes "(No Subject)".
  		subject =  subject != null && subject.trim().length() != 0 ? subject : "(No Subject)";
  		String msgContent = message != null ? message : "";
  		// Line breaks become <br> because the body goes out as HTML.
  		msgContent = msgContent.replaceAll("\n","<br>");
  		if( eMailSuffix != null )
  			eMailSuffix = "<Br><div style='width:625px;'>"+eMailSuffix+"</div>";
  		
  		try
		{
  			// The TransMail path switches to an attachment above 10 MB or when its inline limit is
  			// exceeded for the folder; the JavaMail path below switches only above 15 MB.
  			if(TransMailUtil.canUseTransMail())
  			{
  				double contentSizeInMB = getContentSizeInMB(msgContent+htmlContent+eMailSuffix,folderName);
  				LOGGER.log(Level.INFO,"Actual email content size in bytes : "+contentSizeInMB*1024*1024);
  				// ( >10MB ) || ( inlineLimit Exceeds)
  				// Transmail as attachment
  				if( contentSizeInMB > 10 || TransMailUtil.inlineLimitExceeds(folderName) )
  				{
  					Map<String,File> files = new HashMap();
  					// The attachment name is fileName plus fileExt, so "Sales" and ".pdf" give
  					// "Sales.pdf"; only the converted message goes with it, not htmlContent or the
  					// suffix.
  					files.put(fileName+fileExt, attachment);
  					TransMailUtil.sendAttachments(subject, msgContent, emailIds, replyto, fromAddress, files, domainName,zsoId);
  				}
  				else 
  				{
  					LOGGER.log(Level.INFO,"Inline email content size in bytes : "+contentSizeInMB*1024*1024);
  					TransMailUtil.sendAsInline(fromAddress, emailIds, replyto, subject, msgContent, htmlContent, folderName, fileExt, attachment, eMailSuffix, domainName, zsoId);
  				}
  			}
  			else 
  			{
  				Properties config = new Properties();
  				// The SMTP host comes from app resources, and mail.smtp.from, the JavaMail
  				// envelope sender, is the domain support id, while the visible From header is
  				// fromAddress.
  				config.put("mail.smtp.host", AppResources.getProperty("mail.smtp.host"));
  				config.put("mail.smtp.from", ZDBDomainAPI.getSupportMailId());
  				MimeMessage msg;
  				try
  				{
  					msg = new MimeMessage(Session.getInstance(config, null));
  					msg.setFrom(new InternetAddress(fromAddress));
  					double contentSizeInMB = getContentSizeInMB(msgContent+htmlContent+eMailSuffix,folderName);
  					if( contentSizeInMB > 15 )
  					{
  						APIFactoryProvider.getZRMailAPI().addAsAttachmentAndSend(emailIds, replyto, subject, msgContent, attachment, msg, fileName, fileExt);
  					}
 					else 
  					{
  						APIFactoryProvider.getZRMailAPI().addAsInlineAndSend(msg, emailIds, replyto, subject, msgContent, htmlContent, folderName, fileExt, attachment, eMailSuffix);
  					}
  				}
  				catch(ZDBException zde)
  				{
  					throw zde;
  				}
  				catch(Exception e)
  				{
  					throw new ZDBException(UNKNOWN_MAIL_ERROR,null,null);
  				}
  			}
		}
		finally 
		{
			// Runs on success and failure alike, so the inline folder never outlives the call.
			if( folderName != null ) 
			{
				ZDBFileUtil.deleteZippedFolder(new File(folderName));
			}
		}
  	}
	
	/**
	 * Either throws UNKNOWN_MAIL_ERROR or logs the exception message at INFO and returns normally.
	 */
	public static void throwUnknownException(Exception ex,boolean isErrorNeedToThrow)
	{
		if( isErrorNeedToThrow )
			throw new ZDBException(UNKNOWN_MAIL_ERROR,null,null);
		else 
			LOGGER.log(Level.INFO,"Mail has not been sent due to "+ex.getMessage());
	}
	
	public static Object[] getDBDefaultSubNMes( ZDBRequest req,Long dbId ) throws Exception
	{
		// Fills the ZDBFetchMailSubNMes template with DBID and returns the first result row as an
		// array.
		String query = SQLQueryAPI.getSQLString("ZDBFetchMailSubNMes",null,new Object[][]{ { "DBID",dbId } });
		return SQLQueryAPI.getFirstResultAsArray(query,null);
	}
	public static void checkNSaveMailSettingsForDB( ZDBRequest req,Long dbId ) throws Exception
	{
		// Returns without saving when ZDBMailScheduleAction refuses the save for this database and
		// request.
		if(!ZDBMailScheduleAction.isEmailSettingsSaveActionAllowed(dbId, req))
		{
			return;
		}
		// Each flag defaults to false and is handled on its own, so the subject and the message
		// can be saved separately.
		boolean isSaveSubNeeded = req.getBooleanParam("SAVESUBJECT",false);
		boolean isSaveMesNeeded = req.getBooleanParam("SAVEMESSAGE",false);
		
		if( isSaveSubNeeded )
		{
			String subject = req.getParam("SUBJECT");
			// A missing SUBJECT parameter is stored as an empty string, and the update records the
			// caller's ZUID and the current time in epoch milliseconds.
			subject = subject == null ? "" : subject;
			String subUpdateQuery = SQLQueryAPI.getSQLString("ZDBUpdateMailSubject",null,new Object[][]{ {"DBID",dbId},{"SUBJECT",subject},{"LASTMODIFIEDBY",req.getZUID()},{"LASTMODIFIEDTIME",System.currentTimeMillis()} },true);
			SQLQueryAPI.executeUpdate(subUpdateQuery,new RptSQLAdapter(dbId).dteFlag(true).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));//No I18N
		}
		if( isSaveMesNeeded )
		{
			// MESSAGE is treated the same way as SUBJECT above, with its own update template.
			String message = req.getParam("MESSAGE");
			message = message == null ? "" : message;
			String mesUpdateQuery = SQLQueryAPI.getSQLString("ZDBUpdateMailMessage",null,new Object[][]{ {"DBID",dbId},{"MESSAGE",message},{"LASTMODIFIEDBY",req.getZUID()},{"LASTMODIFIEDTIME",System.currentTimeMillis()} },true);
			SQLQueryAPI.executeUpdate(mesUpdateQuery,new RptSQLAdapter(dbId).dteFlag(true).txnOpt(TransactionOption.EXISTING_OR_CREATE_TXN));//No I18N
		}
	}
}
