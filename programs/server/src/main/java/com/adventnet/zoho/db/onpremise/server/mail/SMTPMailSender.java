/*
 * Sends mail through an SMTP server with Apache Commons Email, both for regular messages and for a
 * test message built from settings passed in by the caller. sendMail filters recipients through
 * getValidMailIds and builds an HtmlEmail. It then applies host, port and timeouts,
 * authentication, SSL, STARTTLS and headers in that order, adds raw session properties and sends.
 * For regular mail, host, port and the SSL and TLS flags come from OPMailUtil's cached server
 * settings, while authentication and the extra session properties read the JSON argument.
 * sendTestMail does the whole setup from its JSON argument alone.
 */
package com.adventnet.zoho.db.onpremise.server.mail;

import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.onpremise.server.util.ZROPUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBMailErrorCodes;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.sas.container.AppResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONObject;

public class SMTPMailSender implements MailSender{

	private static final Logger LOGGER = Logger.getLogger(SMTPMailSender.class.getName());
	/**
	 * With allowLocal false, addresses on a local domain such as user@localhost fail validation.
	 */
	private static EmailValidator validator = EmailValidator.getInstance(false);

	public SMTPMailSender() {
		
	}
	
	/**
	 * Every failure leaves as a MailException. Errors raised here keep their own code. Anything
	 * else, such as an unparsable reply-to or an SMTP error, is logged with redacted addresses and
	 * wrapped as MAIL_SEND_FAILED.
	 */
	@Override
	public void sendMail(JSONObject mailServerProps, String fromAddress, String[] toAddresses, String[] bcc, String[] cc, String subject, String msgContent, String replyTo, Map<String, File> attachments, boolean hasInline, boolean isHTML) {
		
		HtmlEmail mail = new HtmlEmail();
		try {
			// A null or fully invalid To list throws ALL_MAIL_INVALID here. A null BCC or CC list
			// yields null and an invalid one yields an empty list; both are skipped below.
			Collection<InternetAddress> toIds = getValidMailIds(toAddresses, true, null);
			Collection<InternetAddress> bccids = getValidMailIds(bcc, false, null);
			Collection<InternetAddress> ccids = getValidMailIds(cc, false, null);
			Collection<InternetAddress> replyToids =  new ArrayList<>() ;
			
			// A missing or invalid sender falls back to ADMINEMAIL, and the reply-to then falls
			// back to that sender.
			if (fromAddress == null || !validator.isValid(newTLDValidator(fromAddress))) {
				fromAddress = mailServerProps.getString("ADMINEMAIL");
			}
			if(replyTo == null || !validator.isValid(newTLDValidator(replyTo))) {
				replyTo = fromAddress;
			}
			replyToids.add(new InternetAddress(replyTo));
			if (isHTML) {
				mail.setHtmlMsg(msgContent);
			} else {
				mail.setMsg(msgContent);
			}
			mail.setCharset("UTF-8");
			
			if(toIds == null || toIds.isEmpty()) {
				throw new MailException("All recipient email addresses are invalid", ZDBMailErrorCodes.ALL_MAIL_INVALID);
			}
			if (bccids != null && !bccids.isEmpty()) {
				mail.setBcc(bccids);
			}
			if (ccids != null && !ccids.isEmpty()) { 
				mail.setCc(ccids);
			}
			// The From header is the admin user's address; fromAddress feeds only the reply-to
			// fallback and configHeaders.
			mail.setFrom(ZROPUtil.getAdminUserEmail());
			mail.setTo(toIds);
			mail.setSubject(subject);
			mail.setReplyTo(replyToids);
			// Lets the server deliver to the recipients it accepts even when it rejects some of
			// them.
			mail.setSendPartial(true);
			addAttachments(mail, attachments, hasInline);
			// getMailSession builds the session from the settings made up to that point, so host,
			// port, SSL and STARTTLS are all set before the session properties below.
			configMailServer(mail);
			setSMTPAuthentication(mail,mailServerProps,false);
			checknAddSSL(mail);
			checknAddTLS(mail);
			configHeaders(mail, fromAddress);

			mail.setDebug(Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zaop.smtp.debugg.enabled", "false")));

			// Only a case-insensitive "true" in ISSSL turns this on, and it restricts SSL
			// connections to TLSv1.2.
			if(Boolean.parseBoolean(mailServerProps.getString("ISSSL"))) {
				mail.getMailSession().getProperties().put("mail.smtp.ssl.protocols", "TLSv1.2");
				mail.getMailSession().getProperties().put("mail.smtp.ssl.enable", true);
			}
			// XOAUTH2 sends the access token from setSMTPAuthentication in place of a password.
			if(mailServerProps.getString("AUTHTYPE").equalsIgnoreCase("OAUTH")) {
				mail.getMailSession().getProperties().put("mail.smtp.auth.mechanisms", "XOAUTH2");
			}
			mail.send();
			Object []emails = mail.getToAddresses().toArray();
			LOGGER.log(Level.INFO, "SMTP Mail sent successfully to the user(s) :{0} with subject: {1}", new Object[]{Arrays.toString(ZDBUtil.redactEmailArrayForLogging(emails)), subject});
		} catch (MailException me) {
			throw me;
		} catch (Exception e) {
			// The raw array is reported because the filtered lists exist only inside the try
			// block.
			Object []failureEmails = toAddresses;
			LOGGER.log(Level.SEVERE, "SMTP Mail failed to the users: {0}, from: {1}, with subject: {2}", new Object[]{Arrays.toString(ZDBUtil.redactEmailArrayForLogging(failureEmails)), ZDBUtil.redactEmailForLogging(fromAddress), subject});
			LOGGER.log(Level.SEVERE, "Exception: {0}.\nCause: {1}", new Object[] {e, e.getCause()});
			throw new MailException("Failed to send SMTP mail", ZDBMailErrorCodes.MAIL_SEND_FAILED, failureEmails);
		}
	}

	/**
	 * Sends a message from USEREMAIL to the signed-in user's primary address using only
	 * jsonObject. Address and host checks raise localized MailExceptions; any other failure
	 * propagates unchanged.
	 */
	@Override
	public void sendTestMail(JSONObject jsonObject, ZDBRequest req)throws Exception {

		String fromaddress = jsonObject.getString("USEREMAIL");

		String authType = jsonObject.getString("AUTHTYPE");

		String toaddress = ZAAccountsUtil.getCurrentUser().getPrimaryEmail();

		String productName = ZADomainAPI.getProductName();
		if(fromaddress == null) {
			throw MailExceptionHelper.createException(ZDBMailErrorCodes.ALL_MAIL_INVALID, req);
		}
		if (!validator.isValid(newTLDValidator(fromaddress))) {
			throw MailExceptionHelper.createException(ZDBMailErrorCodes.INVALID_MAIL_ADDRESS, req);
		}
		if(!validator.isValid(newTLDValidator(toaddress))) {
			throw MailExceptionHelper.createException(ZDBMailErrorCodes.INVALID_MAIL_ADDRESS, req);
		}
		String host = jsonObject.getString("HOST");
		String port = jsonObject.getString("PORT");
		
		Boolean isSSL = (Boolean)jsonObject.getBoolean("ISSSL");
		Boolean isTLS = (Boolean)jsonObject.getBoolean("ISTLS");


		String subject = I18NAPI.get(req).f("zrop.mailconfig.test.mail.sub",new Object[]{productName,host});

		String msgContent = I18NAPI.get(req).f("zrop.mailconfig.test.mail.body",new Object[]{toaddress,productName});

		if(host == null){
			throw MailExceptionHelper.createException(ZDBMailErrorCodes.ALL_MAIL_INVALID, req);
		}
		if(port== null){
			throw MailExceptionHelper.createException(ZDBMailErrorCodes.ALL_MAIL_INVALID, req);
		}


		HtmlEmail mail = new HtmlEmail();


		Collection<InternetAddress> replyTo = new ArrayList<InternetAddress>();
		replyTo.add(new InternetAddress(fromaddress));
		mail.addTo(toaddress);
		mail.setFrom(fromaddress);
		mail.setSubject(subject);
		mail.setMsg(msgContent);
		mail.setCharset("UTF-8");
		mail.setReplyTo(replyTo);
		// smtp.timeout is in seconds and defaults to 60, giving 60000 ms for both connecting and
		// reading.
		int timeout = AppResources.getInteger("smtp.timeout", 60) * 1000;
		mail.setSocketConnectionTimeout(timeout);
		mail.setSocketTimeout(timeout);
		mail.setHostName(host);
		mail.setSmtpPort(Integer.parseInt(port));
		mail.setDebug(Boolean.parseBoolean(ZDBGeneralUtil.getPropFromConfiguration("zaop.smtp.debugg.enabled", "false")));

		setSMTPAuthentication(mail, jsonObject, true);
		// With SSL on connect the connection uses the SSL port, so the configured port is copied
		// there.
		mail.setSSLOnConnect(isSSL);
		if (isSSL) {

			mail.setSslSmtpPort(port);
		}
		mail.setStartTLSEnabled(isTLS);
		// Requiring STARTTLS makes the send fail if the server does not offer it.
		if(isTLS) {
			mail.setStartTLSRequired(true);
		}

		if (isSSL) {
			mail.getMailSession().getProperties().put("mail.smtp.ssl.protocols", "TLSv1.2");
			mail.getMailSession().getProperties().put("mail.smtp.ssl.enable", true);
		}
		if(authType.equalsIgnoreCase("OAUTH")) {
			mail.getMailSession().getProperties().put("mail.smtp.auth.mechanisms", "XOAUTH2");
		}
		mail.send();

		LOGGER.severe("Test Mail sent successfully");
	}
	
	/**
	 * A null map only logs a warning. Each key names the part and each value is its file.
	 */
	private void addAttachments(HtmlEmail mail, Map<String, File> attachments, boolean hasInline) throws EmailException {
		if (attachments != null) {
			for(Map.Entry<String, File> attachment : attachments.entrySet()) {
				addAttachment(mail, attachment.getValue(), attachment.getKey(), hasInline);
			}
		} else {
			LOGGER.warning("No attachments to add to mail: "+mail.getSubject());
		}
	}

	/**
	 * Stops before attaching if OPMailUtil finds the file too large. Inline files are embedded
	 * under fName as their content ID. Other files become regular attachments named fName.
	 */
	private void addAttachment(HtmlEmail mail, File attachment, String fName, boolean hasInline) throws EmailException {
		OPMailUtil.throwsExceptionIfFileSizeExceed(attachment);
		EmailAttachment eattach = new EmailAttachment();
		eattach.setName(fName);
		if (hasInline) {
			mail.embed(attachment, fName);
			eattach.setDisposition(EmailAttachment.INLINE);
		} else {
			eattach.setDisposition(EmailAttachment.ATTACHMENT);
			eattach.setPath(attachment.getAbsolutePath());
			mail.attach(eattach);
		}
	}

	/**
	 * Settings with one field or fewer count as not configured. The cache is then cleared and
	 * reloaded once, and if the result is still that small, MAIL_NOT_CONFIGURED is thrown.
	 */
	private void configMailServer(Email mail) {
		JSONObject mailServerProps  = OPMailUtil.getMailServerProps();
		if (mailServerProps == null || mailServerProps.length() <= 1) {
			OPMailUtil.removeMailServerPropsFromCache();
			mailServerProps = OPMailUtil.getMailServerProps();
			if (mailServerProps == null || mailServerProps.length() <= 1) {
				LOGGER.severe("error getting mail config from db, please configure and then use");
				throw new MailException("Mail configuration not found", ZDBMailErrorCodes.MAIL_NOT_CONFIGURED, null);
			}
		}
		int timeout=AppResources.getInteger("smtp.timeout",60)*1000;
		mail.setSocketConnectionTimeout(timeout);
		mail.setSocketTimeout(timeout);
		mail.setHostName(mailServerProps.getString("HOST"));
		mail.setSmtpPort(Integer.parseInt(mailServerProps.getString("PORT")));
	}

	/**
	 * Authenticates unless AUTHTYPE is BASIC and AUTHREQUIRED is not "true". For example, BASIC
	 * with "false" sends no credentials, while OAUTH always authenticates. Non-BASIC types pass a
	 * token as the password: ACCESSTOKEN from the JSON for a test mail,
	 * OPMailUtil.getAccessToken() otherwise.
	 */
	private void setSMTPAuthentication(HtmlEmail mail, JSONObject mailconfig, Boolean isTestMail) throws Exception {
	    boolean shouldAuthenticate = !(mailconfig.getString("AUTHTYPE").equalsIgnoreCase("BASIC")) || (Boolean.parseBoolean(mailconfig.getString("AUTHREQUIRED"))); 
	    
		if (shouldAuthenticate) {
			String username = mailconfig.getString("USERNAME");
			OPMailUtil.SMTPAuthenticator auth;
			if(mailconfig.getString("AUTHTYPE").equalsIgnoreCase("BASIC")) {
				auth = new OPMailUtil.SMTPAuthenticator(username, mailconfig.getString("PASSWORD"));
			}
			else {
				String accesstoken;
				if(isTestMail) {
					accesstoken = mailconfig.getString("ACCESSTOKEN");
				}
				else {
					accesstoken = OPMailUtil.getAccessToken();
				}
				auth = new OPMailUtil.SMTPAuthenticator(username, accesstoken);
			}
			mail.setAuthenticator(auth);
		} 
	}

	private void checknAddTLS(Email mail) {
		boolean istls = Boolean.parseBoolean(OPMailUtil.getMailServerProps().getString("ISTLS"));
		mail.setStartTLSEnabled(istls);
		if (istls) {
			mail.setStartTLSRequired(true);
		}
	}

	/**
	 * Reuses PORT as the SSL port, since an SSL-on-connect send connects there.
	 */
	private void checknAddSSL(Email mail) {
		JSONObject mailServerProps  = OPMailUtil.getMailServerProps();
		boolean isssl = Boolean.parseBoolean(mailServerProps.getString("ISSSL"));
		mail.setSSLOnConnect(isssl);
		if (isssl) {
			mail.setSslSmtpPort(mailServerProps.getString("PORT"));
		}
	}
	
	/**
	 * Acts only when the common sender is enabled. From then becomes the admin mail ID. If the
	 * support address is among the To addresses, replyTo (the sender from sendMail) replaces the
	 * CC list. Errors become EmailException, which sendMail reports as MAIL_SEND_FAILED.
	 */
	private void configHeaders(Email mail, String replyTo) throws EmailException {
	    if (APIFactoryProvider.getZRGeneralUtil().sendMailFromCommon()) { 
	        String fromEmail = OPMailUtil.getAdminEmailId();
	        mail.setFrom(fromEmail);
	        LOGGER.info("Sending mail from common mail ID: " + ZDBUtil.redactEmailForLogging(String.valueOf(mail.getFromAddress())));
	        try {
	            if(mail.getToAddresses().contains(new InternetAddress(ZADomainAPI.getSupportMailId()))) {
	                String[] emailids = {replyTo};
	                Collection<InternetAddress> cc = getValidMailIds(emailids, true, null);
	                mail.setCc(cc);
	            }
	        }catch(Exception e) {
	            throw new EmailException(e.getMessage()); 
	        }
	    }
	}
	/**
	 * A null array gives null and no valid strings gives an empty list, unless
	 * throwExceptionIfNull is set; then both throw ALL_MAIL_INVALID, localized when req is given.
	 * Strings that InternetAddress rejects are logged and dropped.
	 */
	private List<InternetAddress> getValidMailIds(String[] mailIds, boolean throwExceptionIfNull, ZDBRequest req) {
		if (mailIds == null){
			if (throwExceptionIfNull) {
				if(req != null) {
					throw MailExceptionHelper.createException(ZDBMailErrorCodes.ALL_MAIL_INVALID, req);
				} else {
					throw new MailException("All recipient email addresses are invalid", ZDBMailErrorCodes.ALL_MAIL_INVALID);
				}		
			} else {
				return null;
			}
		}
		List<String> ids = OPMailUtil.validateMailIds(mailIds).get("valid");
		if(ids == null || ids.isEmpty()) {
			if(throwExceptionIfNull) {  // if the ids array is not empty but there is no valid ids we need to throw Exception only if that variable is set to true.
				if(req != null) {
					throw MailExceptionHelper.createException(ZDBMailErrorCodes.ALL_MAIL_INVALID, req);
				} else {
					throw new MailException("All recipient email addresses are invalid", ZDBMailErrorCodes.ALL_MAIL_INVALID);
				}
			}			
			else {  
				return new ArrayList<>();
			}
		} else {
			List<InternetAddress> validIds = new ArrayList<>();
			for (String id : ids) {
				try{
					validIds.add(new InternetAddress(id));	
				} catch(AddressException ae) {
					LOGGER.warning(ae.toString());
				}
			}
			return validIds;			
		}
		
	}

	private String newTLDValidator(String emailId) {
		return OPMailUtil.newTLDValidator(emailId);
	}
}
