package com.adventnet.zoho.db.onpremise.server.mail;

/**
 * The sender of the configured mail mode: SMTP, EWS or GRAPH, in any case.
 */
public class MailSenderFactory {

	public static MailSender getMailSender(String mode) {
		if ("EWS".equalsIgnoreCase(mode)) {
			return new EWSMailSender();
		}
		if ("GRAPH".equalsIgnoreCase(mode)) {
			return new GraphMailSender();
		}
		if ("SMTP".equalsIgnoreCase(mode)) {
			return new SMTPMailSender();
		}
		throw new IllegalArgumentException("Unknown mail mode " + mode);
	}
}
