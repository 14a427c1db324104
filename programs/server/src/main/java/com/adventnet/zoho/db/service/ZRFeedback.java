/*
 * Turns a servlet request into a ZDBRequest and hands it to FeedbackAction, which sends the
 * feedback mail.
 */
package com.adventnet.zoho.db.service;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.data.FeedbackAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * API to send user feedback as a mail
 */
public class ZRFeedback {

	/**
	 * Wraps the raw request and returns the JSON result of sending the mail; the response argument
	 * is never used.
	 */
	public static JSONObject sendFeedback(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ZDBRequest req = new ZDBRequestHttpImpl(request);
		return FeedbackAction.sendFeedbackMail(req); 
	}
}
