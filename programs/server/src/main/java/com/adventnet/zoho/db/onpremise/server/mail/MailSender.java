/*
 * Declares the contract both mail senders implement: sendMail delivers one message using stored
 * configuration, with bcc before cc, and sendTestMail sends a trial message built from submitted
 * settings.
 */
package com.adventnet.zoho.db.onpremise.server.mail;

import com.adventnet.zoho.db.common.ZDBRequest;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public interface MailSender {
	void sendMail(JSONObject mailConfig, String fromAddress, String[] toAddresses, String[] bcc, String[] cc,
			String subject, String msgContent, String replyTo, Map<String, File> attachments,
			boolean hasInline, boolean isHTML);

	void sendTestMail(JSONObject jsonObject, ZDBRequest req) throws Exception;
}
