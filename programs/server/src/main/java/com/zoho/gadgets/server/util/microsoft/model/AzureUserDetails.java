/*
 * Holds one Azure account's profile (name, email, UPN, id, tenant) and its access and refresh
 * tokens as a mutable bean whose setters return the same instance for chaining. constructFromJSON
 * turns stored JSON back into an instance, and getDisplayInfo produces the small JSON shown for
 * the account.
 */
package com.zoho.gadgets.server.util.microsoft.model;

import com.zoho.gadgets.server.exception.GadgetsServerException;
import com.zoho.gadgets.server.util.logger.GadgetsLogger;

import java.util.logging.Level;

import org.json.JSONObject;

public class AzureUserDetails {

	String name;
	String email;
	String upn;
	String id;
	String accessToken;
	String refreshToken;
	String tenantId;


	/**
	 * Only name, upn and email are read back, so id, tenantId and both tokens stay null on the
	 * result. A null or empty string yields null rather than an empty object, while unparseable
	 * JSON is logged and rethrown as a SER500 server exception.
	 */
	public static AzureUserDetails constructFromJSON(String dbData) {
		try {
			if (dbData == null || dbData.isEmpty()) {
				return null;
			}
			JSONObject job = new JSONObject(dbData);
			AzureUserDetails userDetails = new AzureUserDetails();
			userDetails.setName(job.optString("name", null));
			userDetails.setUpn(job.optString("upn", null));
			userDetails.setEmail(job.optString("email", null));
			return userDetails;
		} catch (Exception e) {
			GadgetsLogger.LOGGER.log(Level.SEVERE, null, e);
			throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER500);
		}
	}


	public String getName() {
		return name;
	}

	public AzureUserDetails setName(String name) {
		this.name = name;
		return this;
	}

	public String getEmail() {
		return email;
	}

	public AzureUserDetails setEmail(String email) {
		this.email = email;
		return this;
	}

	public String getUpn() {
		return upn;
	}

	public AzureUserDetails setUpn(String upn) {
		this.upn = upn;
		return this;
	}

	public String getId() {
		return id;
	}

	public AzureUserDetails setId(String id) {
		this.id = id;
		return this;
	}

	public String getAccessToken() {
		return accessToken;
	}


	public AzureUserDetails setAccessToken(String accessToken) {
		this.accessToken = accessToken;
		return this;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public AzureUserDetails setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
		return this;
	}

	/**
	 * Carries only upn and name. org.json's put removes a key whose value is null, so a missing
	 * field is absent from the result rather than present as null.
	 */
	public JSONObject getDisplayInfo() {
		return new JSONObject().put("upn", upn).put("name", name);
	}

	public String getTenantId() {
		return tenantId;
	}

	public AzureUserDetails setTenantId(String tenantId) {
		this.tenantId = tenantId;
		return this;
	}
}
