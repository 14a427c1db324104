// Stand-in for the maker's store (billing) service.
package com.zoho.store.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/** What the store calls on the service when an account's subscription changes. */
public interface SubscriptionBean
{
	JSONObject addSubscription(String zId, JSONObject storeObj) throws Exception;

	JSONObject modifySubscription(String zId, JSONObject storeObj) throws Exception;

	JSONObject cancelSubscription(String zId, JSONObject storeObj) throws Exception;

	JSONObject subscriptionFromIntegService(JSONArray jsonArray) throws Exception;

	JSONObject propagationSuccess(JSONObject jsono) throws Exception;

	JSONObject changeProfileId(JSONArray json);

	JSONObject addUserToService(JSONObject json) throws Exception;
}
