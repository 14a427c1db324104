/*
 * Caches the stored mail-server settings as a JSON object and sends mail through a sender picked
 * by the settings' MODE value. A static block gets the shared persistence handle and loads the
 * settings once. The class hands its loader and cached-field hooks to the inherited resource
 * manager, and removeMailServerPropsFromCache marks the cache stale. Every send and
 * sendAttachments overload funnels into sendMail, which rereads the settings from the database,
 * registers content handlers and turns any failure into a ZDBException. OAuth access tokens are
 * refreshed from the stored refresh token once expired, then written back to the table and to the
 * settings object.
 */
package com.adventnet.zoho.db.onpremise.server.mail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.onpremise.settings.mail.MailConfiguration;
import com.adventnet.zoho.db.security.ZDBSecurityConstants;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBMailErrorCodes;
import com.adventnet.zoho.db.util.ZDBPersistenceUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.db.util.ZRSimpleException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.resource.DefaultResourceManager;
import com.zoho.reports.connector.TargetURL;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.annotation.Nonnull;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.mail.Email;
import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONObject;

public class OPMailUtil extends DefaultResourceManager<JSONObject> implements ZDBMailErrorCodes {

	private static final Logger LOGGER = Logger.getLogger(OPMailUtil.class.getName());

	/**
	 * The single instance is built before the static block below runs, because static initializers
	 * run in textual order.
	 */
	private static final OPMailUtil OP_MAIL_SETTINGS = new OPMailUtil();
	/**
	 * Cached settings, null until the first successful load; a failed load leaves the previous
	 * value in place.
	 */
	private static JSONObject mailServerProps;
	/**
	 * Passing false rejects local-only domains that have no public top-level domain.
	 */
	private static EmailValidator validator = EmailValidator.getInstance(false);
	private static boolean mailFailNotification = true;
	/**
	 * Set to true after a non-empty load or a successful save; no code in this class sets it back
	 * to false.
	 */
	public static boolean isMailSettingsConfigured = false;

	private static Persistence persistence;

	static {
		// The persistence handle must be set before reload, because loading reads through it; any
		// failure is only logged, so the class still loads with mailServerProps left null.
		try {
			persistence = ZDBPersistenceUtil.getPersistence(ZDBSecurityConstants.SHAREINFONAMESPACEZSOID);
			OP_MAIL_SETTINGS.reload();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
		}
	}

	private OPMailUtil() {
		super("ZAOP_MAIL_SERVER_PROPS");
	}

	@Nonnull
	@Override
	protected ThrowableBlockExecutor getResourceLoader() {
		// The loader returns nothing; it fills mailServerProps, which getCachedResource then hands
		// back.
		return OPMailUtil::loadMailConfigProperties;
	}

	@Override
	protected JSONObject getCachedResource() {
		return mailServerProps;
	}

	public static void removeMailServerPropsFromCache() {
		// Marks the cache stale by moving the modified time to now; the cached field itself is not
		// cleared.
		OP_MAIL_SETTINGS.setModifiedTime(System.currentTimeMillis());
	}

	public static JSONObject getMailServerProps() {
		return OP_MAIL_SETTINGS.getResource();
	}

	public static String getAdminEmailId() {
		// Returns null when the stored settings have no ADMINEMAIL key.
		return (getMailServerProps().has("ADMINEMAIL")) ? getMailServerProps().getString("ADMINEMAIL") : null;
	}

	private static void loadMailConfigProperties() {
		try {
			mailServerProps = loadMailConfigfromDB();
			// An empty result leaves isMailSettingsConfigured unchanged, and any exception is
			// logged and swallowed.
			if (mailServerProps.length() != 0) {
				isMailSettingsConfigured = true;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "cannot get mail config from database.", e);
		}
		
	}

	public static void sendToSupport(String sub, String msg, ZDBRequest req) throws Exception {
		// The support address is both the sender and the recipient, with no reply-to and no
		// suffix.
		String supportMailId = req.getDomainMap().getSupportMailId(req);
		send(sub, msg, supportMailId, null, supportMailId, true,true,null, null);
	}

	public static void send(String sub, String msg, String toAddr, String frmAddr) throws Exception {
		// The sender address also serves as reply-to, and the body is treated as HTML.
		send(sub, msg, toAddr, frmAddr, frmAddr, true,true,null, null);
	}

	public static void send(String sub, String msg, String toAddr, String frmAddr, boolean isHTML) throws Exception {
		send(sub, msg, toAddr, frmAddr, frmAddr, isHTML,true,null,null);
	}

	public static void send(String sub, String msg, String toAddr, String frmAddr, boolean isHTML, String[] cc) throws Exception {
		send(sub, msg, toAddr, frmAddr, frmAddr, isHTML,true,null,null, cc);
	}

	public static void send(String sub, String msg, String[] toAddr, String frmAddr, boolean isHTML, String[] cc)
			throws Exception {
		// Unlike the single-recipient overloads, this path skips getContent, so the message is
		// sent unchanged and isHTML reaches the sender as given.
		sendMail(frmAddr, toAddr, null, cc, sub, msg, frmAddr, null, false,isHTML);
	}
	
	public static void send(String subject, String message, String toAddress, String replyto, String fromAddress, 
	        boolean isHTML, boolean isErrorNeedToThrow, String eMailSuffix) throws Exception {
	    send(subject, message, toAddress, replyto, fromAddress, isHTML, isErrorNeedToThrow, eMailSuffix, null);
	}
	
	   public static void send(String subject, String message, String toAddress, String replyto, String fromAddress, 
	            boolean isHTML, boolean isErrorNeedToThrow, String eMailSuffix, String[] bcc) throws Exception {
	       send(subject, message, toAddress, replyto, fromAddress, isHTML, isErrorNeedToThrow, eMailSuffix, bcc, null);
	   }

    public static String newTLDValidator(String emailId) {
        String[] replaceableDomains = ZDBGlobalSettings.get("new.tld.validate.domains") != null ? ZDBGlobalSettings.get("new.tld.validate.domains").split(",") : "".split(",");
        // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole
        // address is compared.
        String domainName = emailId.substring(emailId.lastIndexOf(".") + 1);
        for (int i = 0; i < replaceableDomains.length; i++) {
            if (domainName.equals(replaceableDomains[i])) {
                // Replace only the top-level domain at the end of the address
                emailId = emailId.substring(0, emailId.lastIndexOf(".") + 1) + "com";
                LOGGER.log(Level.INFO, "Domain Name: [{0}] and changed mail address to verify: [{1}]", new Object[]{domainName, emailId});
                break;
            }
        }
        // The rewritten address is only used for validation; validateMailIds stores the caller's
        // original string.
        return emailId;
    }

	public static void send(String subject, String message, String toAddress, String replyto, String fromAddress,
			boolean isHTML, boolean isErrorNeedToThrow, String eMailSuffix, String[] bcc, String[] cc) throws Exception {
		// isHTML only decides whether newlines become <br> here; sendMail always gets true for its
		// HTML flag on this path.
		String msgContent = getContent(message, eMailSuffix, isHTML, false);
			String toAddresses[] = new String[1];
			toAddresses[0] = toAddress;
			// isErrorNeedToThrow is not consulted, because sendMail throws on every failure.
			sendMail(fromAddress, toAddresses, bcc, cc, subject, msgContent, replyto, null, false,true);
	}

	public static void sendAttachment(String subject, String message, File attachment, String emailIds[], String replyto,
			String fromAddress, String eMailSuffix, String fileName, String fileExt, int counter, String[] cc)
			throws Exception {
		Map<String, File> attachments = new HashMap<String, File>(1);
		// The map key joins name and extension, so "report" and ".pdf" give "report.pdf".
		attachments.put(fileName + fileExt, attachment);
		sendAttachments(subject, message, emailIds, replyto, fromAddress, eMailSuffix, attachments,  cc);
	}

	public static void sendAttachments(String subject, String message, String[] emailIds, String replyto, String fromAddress,
										String eMailSuffix, Map<String, File> attachments,boolean hasInline, String[] cc)
	{
		// A null or whitespace-only subject is replaced with a placeholder.
		subject = (subject == null || subject.trim().length() == 0) ? "(No Subject)" : subject;
		// Attachment mail is always HTML; with inline content the newline-to-<br> conversion is
		// skipped.
		String msgContent = getContent(message, eMailSuffix, true, hasInline);
		sendMail(fromAddress, emailIds, null, cc, subject, msgContent, replyto, attachments,hasInline, true);
	}
	
	public static void sendAttachments(String subject, String message, String[] emailIds, String replyto, String fromAddress,
			String eMailSuffix, Map<String, File> attachments, String[] cc)
	{
		sendAttachments(subject, message, emailIds, replyto, fromAddress, eMailSuffix, attachments, false, cc);
	}


	private static void sendMail(String fromAddress,String[] toAddresses,String [] bcc,String [] cc,String subject,String msgContent,String replyTo,
			Map<String, File> attachments,boolean hasInline,boolean isHTML)
	{
		try {
			// The settings are read fresh from the database on every send rather than from the
			// cache, so a newly saved configuration applies at once.
			JSONObject mailConfig = loadMailConfigfromDB();
			setMailHandler();
			// Only the string value "true" switches the sender to the stored admin address; any
			// other value keeps the caller's address.
			fromAddress = mailConfig.get("USEUSEREMAIL").equals("true") ? mailConfig.get("ADMINEMAIL").toString() : fromAddress;
			// MODE selects which MailSender implementation performs the delivery.
			MailSender mailSender = MailSenderFactory.getMailSender(mailConfig.getString("MODE"));
			mailSender.sendMail(mailConfig, fromAddress, toAddresses, bcc, cc, subject, msgContent, replyTo, attachments, hasInline, isHTML);
		} catch (Exception e) {
			// Every failure, whether loading settings or delivering, is logged with redacted
			// addresses and rethrown as MAIL_SEND_FAILED carrying the recipient array.
			final String[] failureEmails = toAddresses;
			LOGGER.log(Level.SEVERE, "Mail failed to the users: {0}, from: {1}, with subject: {2}",
					new Object[]{Arrays.toString(ZDBUtil.redactEmailArrayForLogging(failureEmails)), ZDBUtil.redactEmailForLogging(fromAddress), subject});
			LOGGER.log(Level.SEVERE, "Exception: {0}.\nCause: {1}", new Object[]{e, e.getCause()});
			throw new ZDBException(MAIL_SEND_FAILED, failureEmails, null);
		}
	}                                 
  
    public static String getAccessToken() throws Exception{
		String accessToken;
		JSONObject mailServerProps = getMailServerProps();
     	// The expiry is an absolute time in epoch milliseconds; getLong throws if the key is
     	// missing.
     	long accessTokenExp = mailServerProps.getLong("ACCESSTOKENEXPIRY");

        if (accessTokenExp <= System.currentTimeMillis()) {
            JSONObject respObj = generateAccesstokenFromRefreshToken();
	    	// A response without access_token yields an empty token, and that empty token is still
	    	// saved and returned.
	    	accessToken = respObj.has("access_token") ? respObj.getString("access_token") : "";
	    	// expires_in is in seconds, so 3600 at time T gives T + 3,600,000. A missing value
	    	// stores 0, which forces another refresh on the next call.
	    	accessTokenExp = respObj.has("expires_in") ? (respObj.getLong("expires_in") * 1000) + System.currentTimeMillis() : 0l;
	    	// Saves the token to the table, then updates the object returned by
	    	// getMailServerProps, so later calls that get that same object reuse the token.
	    	updateOAuthInfo(accessToken, accessTokenExp);
	    	mailServerProps.put("ACCESSTOKEN", accessToken);
	    	mailServerProps.put("ACCESSTOKENEXPIRY", accessTokenExp);
      	} else {
	   		accessToken = mailServerProps.getString("ACCESSTOKEN");
      	}       
     	return accessToken;
	}
  
    public static void updateOAuthInfo(String accessToken, long accessTokenExp){
    	try{ 	
    	// Loads every row of the OAuth table and updates only the first, so the table is expected
    	// to hold a single row.
    	SelectQuery oauthQuery = new SelectQueryImpl(new Table("ZROPMailOAuthInfo"));
		oauthQuery.addSelectColumn(new Column("ZROPMailOAuthInfo", "*")); 			
		DataObject oauthData = persistence.get(oauthQuery);
		Row oauthRow=oauthData.getFirstRow("ZROPMailOAuthInfo");
		// The token is encrypted before storage; the expiry is stored as is.
		oauthRow.set("ACCESSTOKEN", EARUtil.encrypt(accessToken));
		oauthRow.set("ACCESSTOKENEXPIRY", accessTokenExp);
		oauthData.updateRow(oauthRow);
		persistence.update(oauthData);
    	}catch(Exception e){
    		// Failures are logged and swallowed, so the caller still gets its new token even when
    		// saving fails.
    		LOGGER.log(Level.SEVERE, "Exception while updating OAuthInfo. Exception - {0}", new Object[]{e});
    	}
    }
  
	public static JSONObject generateAccesstokenFromRefreshToken() throws Exception {
		JSONObject resp = new JSONObject();
	    try {
	    	JSONObject mailsServerProps = getMailServerProps(); 	    
	    	// A refresh-token grant POSTed to the stored token URL with the stored client
	    	// credentials.
	    	TargetURL url = new TargetURL(mailsServerProps.getString("TOKENURL"), TargetURL.Method.POST);     
	    	url.addParam("client_id",mailsServerProps.getString("CLIENTID"), true, false, false);
			url.addParam("client_secret",mailsServerProps.getString("CLIENTSECRET"), true, false, false);
			url.addParam("grant_type", "refresh_token", false, false, false);
			url.addParam("refresh_token",mailsServerProps.getString("REFRESHTOKEN"), true, false, false);
	    	int status = url.execute();	      
	    	// A non-200 status logs the response body and fails.
	    	if (status != 200) {
	    		LOGGER.log(Level.SEVERE, "#getAccessTokenForExternalOAuth-Failed to generate Token .\nStatus:{0}\nResponse:{1}", new Object[]{status, url.getResponseAsString()});
	    		throw new Exception("Failed to generate Token");
	    	}
		      	resp = url.getResponseAsJSONObject();
		    // Only the "invalid_code" error aborts; any other error body is returned, and
		    // getAccessToken then finds no access_token and uses an empty one.
		    if(resp.has("error") && resp.getString("error").equals("invalid_code")){
		        throw new Exception("Revoked Refresh Token Used");
	        }
	    } catch (Exception e){
	    	// Every failure, including the two thrown above, leaves as a generic exception with
	    	// the same message; details are only in the log.
	    	LOGGER.log(Level.SEVERE, "#getAccessTokenForExternalOAuth-Failed to generate Token", e);
	    	throw new Exception("Failed to generate Token");
	    }
	    return resp;
  	}     

	private static String getContent(String message, String eMailSuffix, boolean isHTML, boolean hashInline) {
		String msgContent = message != null ? message : "";
		// The suffix is added even when isHTML is false, always joined with an HTML break tag.
		msgContent = eMailSuffix != null ? msgContent + "<Br>" + eMailSuffix : msgContent;
		if(isHTML && !hashInline)
		{
		    // For example, "Hi\nthere" with suffix "S" gives "Hi<br>there<Br>S" when isHTML is
		    // true and hashInline is false.
		    msgContent =msgContent.replaceAll("\n", "<br>");
		}
		return msgContent;
	}

	private static List<InternetAddress> getValidMailIds(String[] mailIds, boolean throwExceptionIfNull) {
		// A null array throws ALL_MAIL_INVALID when the flag is set and returns null otherwise.
		if (mailIds == null && throwExceptionIfNull) {
			throw new ZDBException(ALL_MAIL_INVALID, null, null);
		} else if (mailIds == null && !throwExceptionIfNull) {
			return null;
		}
		List<String> ids = validateMailIds(mailIds).get("valid");
		List<InternetAddress> validIds = new ArrayList<InternetAddress>();
		// Invalid addresses are dropped without error, and addresses InternetAddress rejects are
		// only logged, so the list may be empty.
		for (String id : ids) {
			try {
				validIds.add(new InternetAddress(id));
			} catch (AddressException ae) {
                                LOGGER.warning(ae.toString());
			}
		}
		return validIds;
	}

	public static HashMap<String,List<String>> validateMailIds(String[] mailids)
	{
	  List<String> validMailIds = new ArrayList<String >();
	  List<String> invalidMailIds = new ArrayList<String >();
	  // Each address goes into "valid" or "invalid" in input order, duplicates included; a null
	  // array makes the loop throw NullPointerException.
	  for (String mailid : mailids) {
	      if (validator.isValid(newTLDValidator(mailid))) {
	          validMailIds.add(mailid);
	      }
	      else {
	          invalidMailIds.add(mailid);
	      }
	  }
	  HashMap<String,List<String>> map = new HashMap<String,List<String>>();
	  map.put("valid",validMailIds);
	  map.put("invalid",invalidMailIds);
	  return map;
	}

	public static void throwsExceptionIfFileSizeExceed(File file) {
		// Integer division rounds down, so with the default limit of 15 a file of 15.9 MB passes
		// (15 is not above 15) and one of 16 MB is rejected.
		long fileSizeInMB = file.length() / (1024 * 1024);
		LOGGER.log(Level.SEVERE, "File Size of the attachment (in MB) - {0}", fileSizeInMB);
		// Falls back to 15 MB when the setting is absent; a non-numeric value throws
		// NumberFormatException.
		int fileSizeLimit = Integer.parseInt(ZDBGlobalSettings.get("max.attachment.size", "15"));
		if (fileSizeInMB > fileSizeLimit) {
			throw new ZDBException(FILE_SIZE_EXCEEDED, null, null);
		}
	}

	public static SendFailedException getSendFailedException(Exception ex) throws Exception {
		// Follows the getNextException chain and returns the first SendFailedException, or null
		// once the chain ends or reaches an exception that is not a MessagingException.
		while (ex instanceof MessagingException) {
			if (ex instanceof SendFailedException) {
                return (SendFailedException) ex;
            }
			Exception nextEx = ((MessagingException) ex).getNextException();
			ex = nextEx;
		}
		return null;
	}

	private static void handleEmailException(Exception ex, Email mail) throws ZDBException {
		LOGGER.severe("EMail failed to the users: " + mail.getToAddresses() + ", from: " + mail.getFromAddress()
				+ " with subject: " + mail.getSubject());
		String invalidEmailIds = "";
		try {
			SendFailedException sfe = getSendFailedException(ex);
			// With no SendFailedException in the chain this throws UNKNOWN_MAIL_ERROR, which the
			// catch below rethrows unchanged.
			if (sfe == null) {
				throw new ZDBException(UNKNOWN_MAIL_ERROR, null, null);
			}
			invalidEmailIds = sfe.getInvalidAddresses().toString();
			if (invalidEmailIds == null || invalidEmailIds.isEmpty()) {
				LOGGER.warning("Invalid mail addresses: " + invalidEmailIds);
				throw new ZDBException(MAIL_SEND_FAILED, new Object[]{invalidEmailIds}, null);
			}
		} catch (Exception e) {
			LOGGER.severe("Exception while sending email: " + e.toString());
			LOGGER.severe("Cause: " + e.getCause());
			e.printStackTrace();
			// ZDBExceptions raised in the try pass through as they are; any other exception
			// becomes UNKNOWN_MAIL_ERROR.
			if (e instanceof ZDBException) {
				throw (ZDBException) e;
			}
			throw new ZDBException(UNKNOWN_MAIL_ERROR, null, null);
		}

	}

	public static void checkNSaveMailServerSettingsForDB(ZDBRequest req) throws Exception {
		Long zuid = req.getZUID();
		MailConfiguration instance = MailConfiguration.getInstance();
		JSONObject mailConfig = MailConfiguration.constructMailConfig(req);
		// Verify and save run first; if they throw, the IAM update and the configured flag are
		// skipped.
		checkNSaveMailServerConfig(mailConfig, zuid);
		instance.updateMailConfigInIAM(mailConfig);
		isMailSettingsConfigured = true;
	}

	/** The stored mail settings without their secrets, for the admin settings page. */
	public static JsonObject getMailConfigJSON() throws ZRSimpleException {
		JSONObject mailConfig = loadMailConfigfromDB();
		for (String key : new String[] {"REFRESHTOKEN", "ACCESSTOKEN", "PASSWORD", "CLIENTSECRET"}) {
			mailConfig.remove(key);
		}
		// Re-parses the JSON text to return Gson's object type rather than the org.json one.
		return JsonParser.parseString(mailConfig.toString()).getAsJsonObject();
	}

	public static JSONObject loadMailConfigfromDB() throws ZRSimpleException {
		MailConfiguration mailConfig = MailConfiguration.getInstance();
		// Reads through the shared persistence handle set in the static block.
		return mailConfig.getMailConfigDeatailsfromDB(persistence);
	}

	private static void checkNSaveMailServerConfig(JSONObject config, Long zuid)
			throws Exception {
		MailConfiguration mailConfig = MailConfiguration.getInstance();
		mailConfig.verifyAndSaveMailConfig(persistence, config, zuid);
	}

	public static boolean isConfigured() {
		JSONObject mailServerProps = getMailServerProps();
		// An absent or empty cache triggers a direct reload, but the result is still false while
		// the stored settings are empty.
		if (mailServerProps == null || mailServerProps.length() == 0) {
			loadMailConfigProperties();
		}
		return isMailSettingsConfigured;
	}


	private static void setMailHandler() {
		// Register the content handlers explicitly as the default command map
		MailcapCommandMap mailcap = new MailcapCommandMap();
		mailcap.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mailcap.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mailcap.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mailcap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mailcap.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
		// setDefaultCommandMap is process-wide, so this replaces the map for all mail code in the
		// JVM, and it is rebuilt on every send and test.
		CommandMap.setDefaultCommandMap(mailcap);
	}

	/**
	 * Sends a test mail with the mail settings in the request. The settings hold one server, so
	 * the primary (1) and the secondary (2) test both reach it.
	 */
	public static void sendTestMail(ZDBRequest req, int type) throws Exception {
		// The server number only appears in the log; it does not change which settings are used.
		LOGGER.log(Level.INFO, "Testing the mail server settings, requested as server {0}", type);
		sendTestMail(MailConfiguration.constructMailConfig(req), req);
	}

	/**
	 * Tests the given settings rather than the stored ones; any failure is logged and rethrown
	 * unchanged.
	 */
	public static void sendTestMail(JSONObject jsonObject, ZDBRequest req) throws Exception {
        try {
            setMailHandler();
            MailSender mailSender = MailSenderFactory.getMailSender(jsonObject.getString("MODE"));
            mailSender.sendTestMail(jsonObject, req);
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while sending test email: {0}.\nCause: {1}", new Object[]{e.toString(), e.getCause()});
            throw e;
        }
    }

	/**
	 * Returns the credentials fixed at construction each time the mail session asks for
	 * authentication.
	 */
	public static class SMTPAuthenticator extends Authenticator {
		
		String username = null;
		String password = null;
		
		public SMTPAuthenticator(String user, String pwd) {
			this.username = user;
			this.password = pwd;
		}
		
		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(username, password);
		}
	}
}
