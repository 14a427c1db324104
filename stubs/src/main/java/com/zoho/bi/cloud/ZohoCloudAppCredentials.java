// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.cloud;

/** What an installation hands to the cloud library so that it may call the cloud's APIs: the OAuth client and its tokens. */
public interface ZohoCloudAppCredentials
{
	String getCloudClientId();

	String createRefreshToken(String cloudClientId, Long cloudOrgId, com.adventnet.iam.OAuthToken.ZIDType zidType, int targetDcId, String devicePlatform, String deviceID, String apiType) throws Exception;

	String createAccessToken(String cloudClientId, Long cloudOrgId, String accRefToken, String apiType) throws Exception;
}
