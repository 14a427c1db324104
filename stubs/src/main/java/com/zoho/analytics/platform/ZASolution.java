// Stand-in for the maker's analytics platform library.
package com.zoho.analytics.platform;

/** A white-labelled solution built on the product: its account and its branding. */
public class ZASolution
{
	private final String zaid;
	private final String appName;
	private final String appUrl;
	private final String appLogoURL;
	private final String supportEmail;
	private final String subscriptionLink;
	private final boolean solutionCustomDomain;

	public ZASolution(String zaid, String appName, String appUrl, String appLogoURL, String supportEmail, String subscriptionLink, boolean solutionCustomDomain)
	{
		this.zaid = zaid;
		this.appName = appName;
		this.appUrl = appUrl;
		this.appLogoURL = appLogoURL;
		this.supportEmail = supportEmail;
		this.subscriptionLink = subscriptionLink;
		this.solutionCustomDomain = solutionCustomDomain;
	}

	public String getZAID()
	{
		return zaid;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppUrl()
	{
		return appUrl;
	}

	public String getAppLogoURL()
	{
		return appLogoURL;
	}

	public String getSupportEmail()
	{
		return supportEmail;
	}

	public String getSubscriptionLink()
	{
		return subscriptionLink;
	}

	public boolean isSolutionCustomDomain()
	{
		return solutionCustomDomain;
	}
}
