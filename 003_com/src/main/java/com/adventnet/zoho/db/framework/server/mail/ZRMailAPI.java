package com.adventnet.zoho.db.framework.server.mail;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainMap;
import java.io.File;
import java.util.Map;

/**
 * Sends the server's mails.
 */
public interface ZRMailAPI {

	public void send(String subject, String message,String toAddress,String replyto,String fromAddress,boolean isHTML,boolean isErrorNeedToThrow,String eMailSuffix,String[]bcc,String type,String domainName, String[] cc, Long zsoId,Long zuId) throws Exception;
	public void sendAttachment(String subject, String message, File attachment, String emailIds[], String replyto, String fromAddress, String eMailSuffix, String fileName, String fileExt, int counter, String domainName,Long zsoId, String zuId) throws Exception;
	public void sendAttachment(String subject, String message, File attachment,String emailIds[], String replyto, String fromAddress, String eMailSuffix, String fileName, String fileExt, int counter, String domainName,Long zsoId, boolean sendAsTo) throws Exception;
	public void sendAttachment(String subject, String message, File attachment, String emailIds[], String replyto, String fromAddress, String eMailSuffix, String fileName, String fileExt, int counter, String domainName, Long zsoId, boolean sendAsTo, String[] cc, String zuId, ZDBRequest req) throws Exception;
	/** As send with the user's ZUID, for a mail that no user sends. */
	public default void send(String subject, String message, String toAddress, String replyto, String fromAddress, boolean isHTML, boolean isErrorNeedToThrow, String eMailSuffix, String[] bcc, String type, String domainName, String[] cc, Long zsoId) throws Exception {
		send(subject, message, toAddress, replyto, fromAddress, isHTML, isErrorNeedToThrow, eMailSuffix, bcc, type, domainName, cc, zsoId, null);
	}
	/** As sendAttachment with the user's ZUID, for a mail that no user sends. */
	public default void sendAttachment(String subject, String message, File attachment, String emailIds[], String replyto, String fromAddress, String eMailSuffix, String fileName, String fileExt, int counter, String domainName, Long zsoId) throws Exception {
		sendAttachment(subject, message, attachment, emailIds, replyto, fromAddress, eMailSuffix, fileName, fileExt, counter, domainName, zsoId, (String) null);
	}
	public void sendAttachments(String subject, String message, String emailIds[], String replyto, String fromAddress, String eMailSuffix, Map<String, File> attachments, String domainName, Long zsoId) throws Exception;
	public String getSupportMailId(ZADomainMap dm, ZDBRequest req);
	public void checkIfMailConfigured(ZDBRequest request);
	public boolean isMailConfigured();
	public void initTransmailPropertyReader();
	public String getTransmailAuthToken();
	public String getTransmailScope();
	public String getTransmailDKIMRecordConfigUrl();
}

