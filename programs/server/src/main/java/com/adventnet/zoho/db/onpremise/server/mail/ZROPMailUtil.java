/*
 * Serves the platform mail interface on an on-premise installation by handing calls to OPMailUtil
 * without the cloud arguments such as domain names and organization IDs. The main sendMail turns
 * base64 attachments or inline images into temporary files under a mail-temp directory, sends them
 * through OPMailUtil.sendAttachments and deletes them afterwards. isMailConfigured and
 * checkIfMailConfigured report whether an SMTP server is set up.
 */
package com.adventnet.zoho.db.onpremise.server.mail;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainMap;
import com.adventnet.zoho.db.framework.server.mail.ZRMailAPI;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.payments.ZDBPaymentErrorCodes;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZROPMailUtil implements ZRMailAPI {
  private static final Logger LOGGER = Logger.getLogger( ZROPMailUtil.class.getName() );

	/**
	 * Throws with the key zrpt.javaerr.mailerr.noconfigerr when no server is configured. A
	 * non-empty htmlBody wins over textBody and marks the message as HTML.
	 */
	public void sendMail(String from, String replyTo, String to[], String cc[], String bcc[], String subject, String htmlBody, String textBody, String tag, String zuId, String headers, JSONArray attachements, JSONArray inlineImages, String events,  List<String> inlineImagesId, List<String> attachmentsId, String eventsId, String open, String click, String type, String domainName, String selector, Long zsoid, ZDBRequest req) throws Exception
	{ 
		if (!isMailConfigured()) {
			throw new Exception("zrpt.javaerr.mailerr.noconfigerr");
		} else {
			String msg = textBody;
			boolean isHTML=false;
			if(htmlBody!=null && !htmlBody.isEmpty())
			{
				msg = htmlBody;
				isHTML=true;
			}

			boolean hasAttachment=false;

			if(attachements!=null)
			{
				hasAttachment=true;
			}
			boolean hasInline=false;
			// Inline images replace the attachment list, so when both are given only the images
			// are sent.
			if(inlineImages!=null)
			{
				hasInline=true;
              attachements=inlineImages;
			}
			if(!hasAttachment && !hasInline)
			{
				OPMailUtil.send(subject, msg, to, replyTo, isHTML, cc);
			}
			else
			{   
				Map<String,File> files=new HashMap<String,File>();
				List<File> listFiles=new ArrayList<File>();
				if(attachements!=null)
				{
                    // Files go under ../mail-temp/<zuid>/<random UUID>, so req must be non-null
                    // here, and each send gets its own directory.
                    String mailTempBase = System.getProperty("user.dir")+File.separator +".."+File.separator + "mail-temp";
                    String canonicalBase = new java.io.File(mailTempBase).getCanonicalPath();
                    String rawDir = mailTempBase + File.separator + req.getZUID() + File.separator + UUID.randomUUID();
                    String canonicalDir = new File(rawDir).getCanonicalPath();
                    // Both paths are resolved canonically before comparing. For example,
                    // /opt/app/bin/../mail-temp becomes /opt/app/mail-temp, and the new directory
                    // must resolve beneath it.
                    if (!canonicalDir.startsWith(canonicalBase + File.separator) && !canonicalDir.equals(canonicalBase)){
                        throw new SecurityException("Invalid mail-temp directory path detected: " + canonicalDir);
                    }
                    File directory = new File(canonicalDir);
                    directory.mkdirs();
					try {
					for (int i=0;i<attachements.length();i++)
					{
						Object attachment=attachements.get(i);
						Base64 decoder=new Base64();
						JSONObject attachmentObj=(JSONObject) attachment;
						// content holds base64 bytes. cid names an inline image and name names an
						// attachment, and that same value becomes the map key.
						byte[] imgBytes=decoder.decode((String) attachmentObj.get("content"));

						String filename;
						if(hasInline)
						{
							filename=canonicalDir+File.separator+attachmentObj.get("cid");
						}
						else {
							filename=canonicalDir+File.separator+attachmentObj.get("name");
						}
						File f=new File(filename);
                        String canonicalFilePath = f.getCanonicalPath();
                        // A name such as ../x resolves outside the directory and stops the send
                        // before anything is written.
                        if (!canonicalFilePath.startsWith(canonicalDir + File.separator) && !canonicalFilePath.equals(canonicalDir)){
                            throw new SecurityException("Invalid attachment file path detected: " + canonicalFilePath);
                        }
						// The file is listed before it is written so that the finally block also
						// removes a partly written file.
						listFiles.add(f);
						f.createNewFile();
						FileOutputStream osf = null;
						try {
							osf = new FileOutputStream(f);
							osf.write(imgBytes);
							osf.flush();
						} finally {
							if (osf != null) {
								osf.close();
							}
						}
						if(hasInline)
						{
							// Items sharing a name write the same file, so the later bytes and map
							// entry win and only one part is sent.
							files.put((String) attachmentObj.get("cid"),f);
						}
						else {
							files.put((String) attachmentObj.get("name"),f);
						}
						
					}

					// replyTo is passed as both the reply-to and the sender address, with an empty
					// suffix.
					OPMailUtil.sendAttachments(subject, msg, to, replyTo, replyTo, "", files, hasInline, cc);

					} finally {
					// Cleanup runs whether or not writing or sending succeeds.
					for(final Iterator<File> iterator = listFiles.iterator();iterator.hasNext();)
					{
						File file=iterator.next();
						file.delete();
					}
                    // File.delete only removes an empty directory, so the files are deleted first.
                    directory.delete();
					}
				}
				else
				{
					LOGGER.severe("error parsing attachments, not sending mail");
				}
			}
		}
	}
	public void sendMail(String from, String replyTo, String to, String cc[], String bcc[], String subject, String htmlBody, String textBody, String tag, String zuId, String headers, JSONArray attachements, JSONArray inlineImages, String events, List<String> inlineImagesId, List<String> attachmentsId, String eventsId, String open, String click, String type, String domainName, String selector) throws Exception {

	}

	public void send(String subject, String message,String toAddress,String replyto,String fromAddress,boolean isHTML,boolean isErrorNeedToThrow,String eMailSuffix,String[]bcc,String type,String domainName, String[] cc, Long zsoId,Long zuId) throws Exception {
		OPMailUtil.send(subject, message, toAddress, replyto, fromAddress, isHTML, isErrorNeedToThrow, eMailSuffix, bcc, cc);
	}

	/**
	 * Forwards with no CC; the domain and ID arguments are not passed on.
	 */
	@Override
	public void sendAttachment(String subject, String message, File attachment, String emailIds[], String replyto, String fromAddress, String eMailSuffix, String fileName, String fileExt, int counter, String domainName,Long zsoId, String zuId) throws Exception 
	{
		OPMailUtil.sendAttachment(subject, message, attachment, emailIds, replyto, fromAddress, eMailSuffix, fileName, fileExt, counter, null);
	}

	public void sendAttachment(String subject, String message,  File attachment,String emailIds[], String replyto, String fromAddress, String eMailSuffix, String fileName, String fileExt, int counter, String domainName,Long zsoId, boolean sendAsTo) throws Exception
	{}

    public void sendAttachment(String subject, String message, File attachment,
            String emailIds[], String replyto, String fromAddress, String eMailSuffix, String fileName, String fileExt, int counter,
            String domainName, Long zsoId, boolean sendAsTo, String[] cc, String zuId, ZDBRequest req) throws Exception {
      // sendAsTo sends one message to all recipients. Otherwise each address gets its own copy, so
      // three IDs mean three sends with the same CC.
      if(sendAsTo) {
         OPMailUtil.sendAttachment(subject, message, attachment, emailIds, replyto, fromAddress, eMailSuffix, fileName, fileExt, counter, cc);
      }
      else {
          int j = emailIds.length;
          for(int i=0;i<j;i++) {
              String toArr[] = {emailIds[i]};
              OPMailUtil.sendAttachment(subject, message, attachment, toArr, replyto, fromAddress, eMailSuffix, fileName, fileExt, counter, cc);
          }
      }
  }

	public void sendAttachments(String subject, String message, String emailIds[], String replyto, String fromAddress, String eMailSuffix, Map<String, File> attachments, String domainName, Long zsoId) throws Exception {
		OPMailUtil.sendAttachments(subject, message, emailIds, replyto, fromAddress, eMailSuffix, attachments, null);
	}

	/**
	 * Always returns the admin address, whatever domain map or request is given.
	 */
	public String getSupportMailId(ZADomainMap dm, ZDBRequest req) {
		return OPMailUtil.getAdminEmailId();
	}
	/**
	 * Skipped when ZDBUtil.isJIRASW_OP_PLUGIN is set. Without a configured server it throws unless
	 * onLogin holds something other than empty or "false": a missing attribute throws, while
	 * "true" passes.
	 */
	public void checkIfMailConfigured(ZDBRequest request)
	{
		if(!ZDBUtil.isJIRASW_OP_PLUGIN && !isMailConfigured())
		{
			String onLogin=request.getAttribute("onLogin")!=null ?(String) request.getAttribute("onLogin"):"";
			if("".equals(onLogin)||"false".equals(onLogin))
				throw new ZDBException(ZDBPaymentErrorCodes.ZROP_MAILCONFIG_MUST_TOSHARE_USERS);
		}
	}
	@Override
	public boolean isMailConfigured() {
		return OPMailUtil.isConfigured();
	}

	public void initTransmailPropertyReader() {
	}

	/** The cloud mail service's token, scope and address for the DKIM records (settings; none on a plain installation). */
	public String getTransmailAuthToken() {
		return AppResources.getProperty("transmail.authtoken");
	}

	public String getTransmailScope() {
		return AppResources.getProperty("transmail.scope");
	}

	public String getTransmailDKIMRecordConfigUrl() {
		return AppResources.getProperty("transmail.dkim.url");
	}

	public boolean useTransmailOAuth() throws Exception {
		return false;
	}

	public String getTransmailOrgOAuthToken() throws Exception {
		return null;
	}

}
