package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.sas.container.AppResources;
import java.io.File;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.activation.DataHandler;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the transactional mails over the SMTP settings (mail.smtp.host), as the other mail code does.
 */
public class TransMailUtil {
    public static boolean canUseTransMail() {
        return "true".equalsIgnoreCase(AppResources.getProperty("transmail.enabled"));
    }

    /** True when the inline folder holds more images than transmail.inline.limit (20 when unset). */
    public static boolean inlineLimitExceeds(String inlineFolder) {
        File[] files = inlineFolder == null ? null : new File(inlineFolder).listFiles();
        String limit = AppResources.getProperty("transmail.inline.limit");
        return files != null && files.length > (limit == null ? 20 : Integer.parseInt(limit.trim()));
    }

    public static void send(String from, String replyTo, String to, String[] cc, Object bcc, String subject, String html, Object obj7, Object obj8, Object obj9, Object obj10, Object obj11, Object obj12, Object obj13, Object obj14, Object obj15, Object obj16, Object obj17, Object obj18, String name19, Object obj20, Object obj21, Object obj22, ZDBRequest request) throws Exception {
        MimeMessage msg = newMessage(from, replyTo, new String[]{to}, subject);
        if (cc != null && cc.length > 0) {
            msg.setRecipients(Message.RecipientType.CC, toAddresses(cc));
        }
        if (bcc instanceof String[] && ((String[]) bcc).length > 0) {
            msg.setRecipients(Message.RecipientType.BCC, toAddresses((String[]) bcc));
        }
        MimeMultipart content = new MimeMultipart();
        content.addBodyPart(htmlPart(html));
        if (obj11 instanceof JSONArray) {
            JSONArray attachments = (JSONArray) obj11;
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject attachment = attachments.getJSONObject(i);
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(Base64.getMimeDecoder().decode(attachment.getString("content")), attachment.optString("mime_type", "application/octet-stream"))));
                part.setFileName(attachment.getString("name"));
                content.addBodyPart(part);
            }
        }
        msg.setContent(content);
        Transport.send(msg);
    }

    public static void send(String from, String replyTo, String to, String[] cc, Object bcc, String subject, String html, Object obj7, Object obj8, Object obj9, Object obj10, Object obj11, Object obj12, Object obj13, Object obj14, Object obj15, Object obj16, Object obj17, Object obj18, String name19, Object obj20, Object obj21) throws Exception {
        send(from, replyTo, to, cc, bcc, subject, html, obj7, obj8, obj9, obj10, obj11, obj12, obj13, obj14, obj15, obj16, obj17, obj18, name19, obj20, obj21, null, null);
    }

    public static void sendAsInline(String from, String[] to, String replyTo, String subject, String body, String name5, String imageFolder, String imageSuffix, File file, String name9, String name10, Long id) throws Exception {
        MimeMessage msg = newMessage(from, replyTo, to, subject);
        String html = body + (name5 == null ? "" : name5) + (name9 == null ? "" : name9);
        MimeMultipart related = new MimeMultipart("related");
        related.addBodyPart(htmlPart(html));
        File[] images = imageFolder == null ? null : new File(imageFolder).listFiles();
        if (images != null) {
            for (File image : images) {
                if (imageSuffix == null || image.getName().endsWith(imageSuffix)) {
                    MimeBodyPart part = new MimeBodyPart();
                    part.attachFile(image);
                    part.setContentID("<" + image.getName() + ">");
                    part.setDisposition(MimeBodyPart.INLINE);
                    related.addBodyPart(part);
                }
            }
        }
        MimeMultipart content = new MimeMultipart();
        MimeBodyPart relatedPart = new MimeBodyPart();
        relatedPart.setContent(related);
        content.addBodyPart(relatedPart);
        if (file != null) {
            MimeBodyPart part = new MimeBodyPart();
            part.attachFile(file);
            content.addBodyPart(part);
        }
        msg.setContent(content);
        Transport.send(msg);
    }

    public static void sendAttachments(String subject, String html, String[] to, String replyTo, String from, Map<String,File> attachments, String name6, Long id) throws Exception {
        MimeMessage msg = newMessage(from, replyTo, to, subject);
        MimeMultipart content = new MimeMultipart();
        content.addBodyPart(htmlPart(html));
        for (Map.Entry<String, File> entry : attachments.entrySet()) {
            MimeBodyPart part = new MimeBodyPart();
            part.attachFile(entry.getValue());
            part.setFileName(entry.getKey());
            content.addBodyPart(part);
        }
        msg.setContent(content);
        Transport.send(msg);
    }

    private static MimeMessage newMessage(String from, String replyTo, String[] to, String subject) throws Exception {
        Properties config = new Properties();
        config.put("mail.smtp.host", AppResources.getProperty("mail.smtp.host"));
        MimeMessage msg = new MimeMessage(Session.getInstance(config, null));
        msg.setFrom(new InternetAddress(from));
        msg.setRecipients(Message.RecipientType.TO, toAddresses(to));
        if (replyTo != null && !replyTo.trim().isEmpty()) {
            msg.setReplyTo(InternetAddress.parse(replyTo));
        }
        msg.setSubject(subject, "UTF-8");
        return msg;
    }

    private static InternetAddress[] toAddresses(String[] ids) throws Exception {
        InternetAddress[] addresses = new InternetAddress[ids.length];
        for (int i = 0; i < ids.length; i++) {
            addresses[i] = new InternetAddress(ids[i]);
        }
        return addresses;
    }

    private static MimeBodyPart htmlPart(String html) throws Exception {
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(html == null ? "" : html, "text/html; charset=UTF-8");
        return body;
    }
}
