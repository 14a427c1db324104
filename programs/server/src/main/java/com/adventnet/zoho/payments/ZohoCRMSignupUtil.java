/*
 * Fetches a signup data token over HTTP. A decrypted key from the global settings is signed with
 * HMAC-SHA1 and added as the signature query parameter of the token API URL, and the URL is sent
 * as a GET request. The response body is read only when the status is 200.
 */
package com.adventnet.zoho.payments;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.util.EARUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class ZohoCRMSignupUtil implements ZRSalesCRMProperties{
	private static final Logger LOGGER = Logger.getLogger(ZohoCRMSignupUtil.class.getName());
	
    /**
     * Returns the token request's response body as one string, or null when the service answers
     * with any status other than 200; network and decryption errors propagate to the caller.
     */
    public static String getSignupDataToken() throws Exception {		
    	String authorization = null;		

    	String sign = generateSign(EARUtil.decrypt(ZDBGlobalSettings.get("salescrm.crm.admin.account.notifier.key")));
    	String url = ZOHO_CRM_ORG_TOKEN_GENERATION_API_URL+"?&signature="+sign;		
    	
    	HttpGet httpGet = new HttpGet (url);
		String token = executeGet(httpGet);
		if(token != null){
			authorization = token;
		}
		return authorization;
	}
    
	/**
	 * Computes a lowercase hex HMAC-SHA1 that uses the zgid setting as the MAC key and the passed
	 * decrypted key as the message; any failure, including a missing setting, is logged and yields
	 * null.
	 */
	private static String generateSign(String key){
		String signature = null;
		
		try{
			String secVal = ZDBGlobalSettings.get("salescrm.crm.admin.account.zgid");
			Mac hmac = Mac.getInstance("HmacSHA1");
			hmac.init(new SecretKeySpec(secVal.getBytes(), "HmacSHA1"));
	        signature = Hex.encodeHexString(hmac.doFinal(key.getBytes()));
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "ZohoCRMSignupUtil - Exception while calculating signature", e);
		}
		return signature;
	}
	
	/**
	 * Buffers the entity in memory before the finally block closes the client, so the caller can
	 * still read the body after the connection is closed.
	 */
	private static HttpResponse executeRequest(HttpGet httpGet) throws Exception{
		CloseableHttpClient client = HttpClientBuilder.create().build();
		try {
			HttpResponse response = client.execute(httpGet);
			if (response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} finally {
			client.close();
		}
	}

	/**
	 * Lines are joined without their terminators, so a body of "a\nb" comes back as "ab".
	 */
	private static String executeGet(HttpGet httpGet) throws Exception{
		HttpResponse response = executeRequest(httpGet);
		int statusCode = response.getStatusLine().getStatusCode();
		if(statusCode == 200){
			BufferedReader rd = null;
			try {
				rd = new BufferedReader (new InputStreamReader(response.getEntity().getContent()));
				StringBuffer result = new StringBuffer();
				String line = "";
				while ((line = rd.readLine()) != null) {
					result.append(line);
				}
				return result.toString();
			} finally {
				if (rd != null) {
					rd.close();
				}
			}
		}
		return null;
	}
}
