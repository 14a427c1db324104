// Stand-in for the maker's store (billing) service.
package com.zoho.store.bean;

import org.json.JSONObject;

/** What the store calls on the service when an account's subscription changes. */
public interface SubscriptionBean
{
	JSONObject addSubscription(String zId, JSONObject storeObj) throws Exception;

	JSONObject modifySubscription(String zId, JSONObject storeObj) throws Exception;

	JSONObject cancelSubscription(String zId, JSONObject storeObj) throws Exception;
}
