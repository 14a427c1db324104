// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.cloud;

/** What an installation hands to the cloud library so that it may call the cloud's APIs: the OAuth client and its tokens. */
public interface ZohoCloudAppCredentials
{
	String getCloudClientId();

	String createAccessToken(String cloudClientId, Long cloudOrgId, String accRefToken, String apiType) throws Exception;
}
