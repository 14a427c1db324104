/*
 * Sends mail through Exchange Web Services. Both entry points set up an ExchangeService in the
 * same order: the endpoint URL from the config, then the stored proxy if there is one, then
 * optional tracing, then a bearer token header. Only after that is the EmailMessage composed.
 * sendMail gets its token from OPMailUtil and turns every failure into a MailException.
 * sendTestMail instead uses the token submitted with the settings and lets validation and service
 * exceptions propagate. Each address is passed through OPMailUtil.newTLDValidator, and the result
 * is checked by the shared static validator.
 */
package com.adventnet.zoho.db.onpremise.server.mail;

import com.adventnet.zoho.db.accounts.ZAAccountsUtil;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.framework.server.factory.APIFactoryProvider;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.onpremise.server.util.ProxyUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.EnumSet;
import java.util.Map;
import java.util.logging.Level;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.credential.WebProxyCredentials;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

import org.json.JSONObject;

public class EWSMailSender implements MailSender {
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger
			.getLogger(EWSMailSender.class.getName());

	@Override
	public void sendMail(JSONObject mailConfig, String fromAddress, String[] toAddresses, String[] bcc, String[] cc,
			String subject, String msgContent, String replyTo, Map<String, File> attachments, boolean hasInline,
			boolean isHTML) {
		try {
			ExchangeService service = new ExchangeService();
			java.net.URI uri = new java.net.URI(mailConfig.getString("CONNECTIONURL"));
			service.setUrl(uri);
			setProxyInEWSMail(service);
			setDebuggerIfConfigured(service);
			String accesstoken = OPMailUtil.getAccessToken();
			// Authentication is by bearer token only, placed in the service's own header map so
			// that every request made for the message carries it.
			service.getHttpHeaders().put("Authorization", "Bearer " + accesstoken);
			EmailMessage emailMessage = new EmailMessage(service);
			emailMessage.setFrom(new EmailAddress(fromAddress));
			// Invalid recipients are logged with a redacted address and dropped rather than
			// failing the send, so the valid ones still get the mail. bcc and cc may be null, but
			// toAddresses is iterated without a check.
			for (String toAddress : toAddresses) {
				if(validator.isValid(newTLDValidator(toAddress))) {
					emailMessage.getToRecipients().add(toAddress);
				}
				else
				{
					LOGGER.log(Level.SEVERE, "Invalid toAddress - {0}", new Object[]{ZDBUtil.redactEmailForLogging(toAddress)});
				}
			}
			if (bcc != null) {
				for (String bccAddr : bcc) {
					if(validator.isValid(newTLDValidator(bccAddr))) {
					 	emailMessage.getBccRecipients().add(bccAddr);
					}
					else
					{
						LOGGER.log(Level.SEVERE, "Invalid Bcc - {0}", new Object[]{ZDBUtil.redactEmailForLogging(bccAddr)});
					}
				}
			}
			if (cc != null) {
				for (String ccAddr : cc) {
					if(validator.isValid(newTLDValidator(ccAddr))) {
						emailMessage.getCcRecipients().add(ccAddr);
					}
					else
					{
						LOGGER.log(Level.SEVERE, "Invalid Cc - {0}", new Object[]{ZDBUtil.redactEmailForLogging(ccAddr)});
					}
				}
			}
			emailMessage.setSubject(subject);
			emailMessage.getReplyTo().add(replyTo);
			// In the inline branch, each map key serves as both the attachment name and its
			// Content-ID, so an HTML body can refer to key logo.png as cid:logo.png. The body set
			// on each pass is the same value.
			if (attachments != null && hasInline) {
				for (Map.Entry<String, File> attachment : attachments.entrySet()) {
					File inlinefile = attachment.getValue();
					String inlineFileName = attachment.getKey();
					FileAttachment fileAttachment = emailMessage.getAttachments().addFileAttachment(inlineFileName,
							inlinefile.getCanonicalPath());
					fileAttachment.setIsInline(true);
					fileAttachment.setContentId(inlineFileName);
					emailMessage.setBody(new MessageBody(isHTML ? BodyType.HTML : BodyType.Text, msgContent));
				}
			} else if(attachments != null) {
				for (Map.Entry<String, File> attachment : attachments.entrySet()) {
					File inlinefile = attachment.getValue();
					String inlineFileName = attachment.getKey();
					emailMessage.getAttachments().addFileAttachment(inlineFileName, inlinefile.getCanonicalPath());
					emailMessage.setBody(new MessageBody(isHTML ? BodyType.HTML : BodyType.Text, msgContent));
				}
			} else {
				emailMessage.setBody(new MessageBody(isHTML ? BodyType.HTML : BodyType.Text, msgContent));
			}
			// When mail must go out from a common sender, the admin address replaces the caller's.
			// fromAddress is reassigned, so a failure after this point logs the admin address.
			if (APIFactoryProvider.getZRGeneralUtil().sendMailFromCommon()) {
				fromAddress = OPMailUtil.getAdminEmailId();
				emailMessage.setFrom(new EmailAddress(fromAddress));
			}
			// save creates the item on the server so its attachments are stored, load reads the
			// saved item back, and sendAndSaveCopy sends it and keeps a copy in the sender's sent
			// items.
			emailMessage.save();
			emailMessage.load();
			emailMessage.sendAndSaveCopy();
			LOGGER.log(Level.INFO, "EWS Mail Sent Successfully to the user(s)  with subject: {0}", new Object[] { subject});
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "EWS Mail failed to the users from: {0}, with subject: {1}",
					new Object[] { ZDBUtil.redactEmailForLogging(fromAddress), subject });
			LOGGER.log(Level.SEVERE, "Exception : {0}.\nCause: {1}", new Object[] { e.toString(), e.getCause() });
			throw new MailException("EWS Mail failed", com.adventnet.zoho.db.util.ZDBMailErrorCodes.MAIL_SEND_FAILED,
					new Object[]{String.join(",", toAddresses)});
		}
	}

	@Override
	public void sendTestMail(JSONObject jsonObject, ZDBRequest req) throws Exception {
		// The test mail goes from the submitted USEREMAIL to the signed-in user's primary address.
		// Checks run in order: a null sender reports ALL_MAIL_INVALID before any format check, and
		// a malformed sender or recipient reports INVALID_MAIL_ADDRESS.
		String fromAddress = jsonObject.getString("USEREMAIL");
		String toAddress = ZAAccountsUtil.getCurrentUser().getPrimaryEmail();
		String productName = ZADomainAPI.getProductName();
		
		// Validate from address
		if (fromAddress == null) {
			throw MailExceptionHelper.createException(
				com.adventnet.zoho.db.util.ZDBMailErrorCodes.ALL_MAIL_INVALID, req);
		}
		
		// Validate email format
		if (!validator.isValid(newTLDValidator(fromAddress))) {
			throw MailExceptionHelper.createException(
				com.adventnet.zoho.db.util.ZDBMailErrorCodes.INVALID_MAIL_ADDRESS, req);
		}
		
		// Validate to address
		if (!validator.isValid(newTLDValidator(toAddress))) {
			throw MailExceptionHelper.createException(
				com.adventnet.zoho.db.util.ZDBMailErrorCodes.INVALID_MAIL_ADDRESS, req);
		}
		
		String connectionUrl = jsonObject.getString("CONNECTIONURL");
		// Uses the token submitted with the settings, not the one OPMailUtil supplies to sendMail.
		String accessToken = jsonObject.getString("ACCESSTOKEN");
		
		// The subject names the connection URL, so the received message shows which endpoint was
		// tested.
		String subject = I18NAPI.get(req).f("zrop.mailconfig.test.mail.sub",
				new Object[] { productName, connectionUrl });
		String msgContent = I18NAPI.get(req).f("zrop.mailconfig.test.mail.body",
				new Object[] { toAddress, productName });
				
		if (connectionUrl == null) {
			throw MailExceptionHelper.createException(
				com.adventnet.zoho.db.util.ZDBMailErrorCodes.ALL_MAIL_INVALID, req);
		}
		
		if (accessToken == null) {
			throw MailExceptionHelper.createException(
				com.adventnet.zoho.db.util.ZDBMailErrorCodes.ALL_MAIL_INVALID, req);
		}
		
		ExchangeService service = new ExchangeService();
		java.net.URI uri = new java.net.URI(connectionUrl);
		
		service.setUrl(uri);
		setProxyInEWSMail(service);
		setDebuggerIfConfigured(service);
		service.getHttpHeaders().put("Authorization", "Bearer " + accessToken);
		EmailMessage emailMessage = new EmailMessage(service);
		emailMessage.setFrom(new EmailAddress(fromAddress));
		emailMessage.getToRecipients().add(toAddress);
		emailMessage.setSubject(subject);
		// Plain text to a single recipient, with no cc, bcc, reply-to or attachments.
		emailMessage.setBody(new MessageBody(BodyType.Text, msgContent));
		emailMessage.save();
		emailMessage.load();
		emailMessage.sendAndSaveCopy();

		LOGGER.severe("Test Mail sent successfully");
	}

	/**
	 * With allowLocal false, addresses whose domain is a bare local host name, such as
	 * admin@localhost, fail validation.
	 */
	private static org.apache.commons.validator.routines.EmailValidator validator = org.apache.commons.validator.routines.EmailValidator
			.getInstance(false);

	private static String newTLDValidator(String emailId) {
		return OPMailUtil.newTLDValidator(emailId);
	}

	private static void setDebuggerIfConfigured(ExchangeService service) {
		// Tracing is on only when the property equals "true" ignoring case; a missing property
		// defaults to "false".
		String isDebuggerEnabled = ZDBGeneralUtil.getPropFromConfiguration("zaop.ews.debugger.enabled", "false");
		if (isDebuggerEnabled.equalsIgnoreCase("true")) {
			service.setTraceEnabled(true);
			// Enables every trace flag and sends each trace message to the server log at INFO.
			service.setTraceFlags(
					EnumSet.allOf(microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags.class));
			service.setTraceListener((traceType, traceMessage) -> {
				LOGGER.log(Level.INFO, "Type: {0} Message: {1}", new Object[] { traceType, traceMessage });
			});
		}
	}

	private static void setProxyInEWSMail(ExchangeService service) throws Exception {
		JsonObject json = ProxyUtil.loadProxyData();
		// A proxytype of "0" means the proxy is disabled. String.valueOf on a Gson string element
		// keeps its quotes, which is why each value has them stripped. For example,
		// {"proxytype":"1","host":"gateway","port":"3128"} yields host gateway, port 3128 and
		// proxytype false.
		boolean proxytype = String.valueOf(json.get("proxytype")).replaceAll("\"", "").equals("0");
		if (!json.entrySet().isEmpty() && !proxytype) {
			WebProxyCredentials webProxyCredentials = null;
			String proxyHost = String.valueOf(json.get("host")).replaceAll("\"", "");
			String proxyPort = String.valueOf(json.get("port")).replaceAll("\"", "");
			String proxyUsername = String.valueOf(json.get("proxyUsername")).replaceAll("\"", "");
			String proxyPassword = String.valueOf(json.get("proxyPassword")).replaceAll("\"", "");
			// Credentials are attached only when a username is present, and they carry a null
			// domain.
			if (!proxyUsername.isEmpty()) {
				webProxyCredentials = new WebProxyCredentials(proxyUsername, proxyPassword, null);
			}
			if (!proxyHost.isEmpty() && !proxyPort.isEmpty()) {
				// A non-numeric port throws NumberFormatException. In sendMail that becomes a
				// MailException; in sendTestMail it propagates.
				int proxyPortInt = Integer.parseInt(proxyPort);
				WebProxy webProxy = webProxyCredentials == null ? new WebProxy(proxyHost, proxyPortInt)
						: new WebProxy(proxyHost, proxyPortInt, webProxyCredentials);
				service.setWebProxy(webProxy);
				LOGGER.log(Level.INFO, "PROXY_CONFIGURED : Mail will be sent from EWS through the proxy server");
			}
		} else {
			// Reports DISABLED for proxytype 0 and NOT CONFIGURED for empty proxy data. A
			// configured proxy with a blank host or port gets neither a proxy nor this log line.
			LOGGER.log(Level.INFO, "PROXY {0} : Mail will be sent from EWS directly",
					new Object[] { proxytype ? "DISABLED" : "NOT CONFIGURED" });
		}
	}
}
