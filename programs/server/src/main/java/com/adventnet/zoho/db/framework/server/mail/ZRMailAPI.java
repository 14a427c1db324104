package com.adventnet.zoho.db.framework.server.mail;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainMap;
import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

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

	/**
	 * Sends the prepared message (its sender and mail server set) to the users with the report as
	 * an attachment named fileName + fileExt, under the message in HTML.
	 */
	public default void addAsAttachmentAndSend(String[] emailIds, String replyto, String subject, String msgContent, File attachment, MimeMessage msg, String fileName, String fileExt) throws Exception {
		MimeMultipart content = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(msgContent, "text/html; charset=UTF-8");
		content.addBodyPart(body);
		MimeBodyPart file = new MimeBodyPart();
		file.attachFile(attachment);
		file.setFileName(fileName + fileExt);
		content.addBodyPart(file);
		sendPrepared(msg, emailIds, replyto, subject, content);
	}

	/**
	 * Sends the prepared message with the report in the mail's body: the message, the report's
	 * HTML and the suffix, the images of folderName (those ending with fileExt) inline in place of
	 * the files the HTML names, and the attachment, when given, attached.
	 */
	public default void addAsInlineAndSend(MimeMessage msg, String[] emailIds, String replyto, String subject, String msgContent, String htmlContent, String folderName, String fileExt, File attachment, String eMailSuffix) throws Exception {
		String html = msgContent + (htmlContent == null ? "" : htmlContent) + (eMailSuffix == null ? "" : eMailSuffix);
		MimeMultipart related = new MimeMultipart("related");
		File[] images = folderName == null ? null : new File(folderName).listFiles();
		if (images != null) {
			for (File image : images) {
				if (!image.getName().endsWith(fileExt)) {
					continue;
				}
				String cid = image.getName();
				html = html.replaceAll("(src\\s*=\\s*[\"'])[^\"']*?" + Pattern.quote(cid) + "([\"'])", "$1cid:" + Matcher.quoteReplacement(cid) + "$2");
				MimeBodyPart part = new MimeBodyPart();
				part.attachFile(image);
				part.setContentID("<" + cid + ">");
				part.setDisposition(Part.INLINE);
				related.addBodyPart(part);
			}
		}
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(html, "text/html; charset=UTF-8");
		related.addBodyPart(body, 0);
		MimeMultipart content = related;
		if (attachment != null) {
			content = new MimeMultipart();
			MimeBodyPart relatedPart = new MimeBodyPart();
			relatedPart.setContent(related);
			content.addBodyPart(relatedPart);
			MimeBodyPart file = new MimeBodyPart();
			file.attachFile(attachment);
			content.addBodyPart(file);
		}
		sendPrepared(msg, emailIds, replyto, subject, content);
	}

	private static void sendPrepared(MimeMessage msg, String[] emailIds, String replyto, String subject, MimeMultipart content) throws Exception {
		InternetAddress[] to = new InternetAddress[emailIds.length];
		for (int i = 0; i < emailIds.length; i++) {
			to[i] = new InternetAddress(emailIds[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, to);
		if (replyto != null && !replyto.trim().isEmpty()) {
			msg.setReplyTo(InternetAddress.parse(replyto));
		}
		msg.setSubject(subject, "UTF-8");
		msg.setContent(content);
		Transport.send(msg);
	}
}

