package com.zoho.reports.connector.twitter;

/** Where the Twitter connector finds the service (settings) and how many results a page of a search holds. */
public interface ZRTwitterConstants
{
	/** The setting that holds the service's address, e.g. https://api.twitter.com. */
	String TWITTER_API_URL_KEY = "connector.twitter.api.url";
	String TWITTER_DEFAULT_API_URL = "https://api.twitter.com";
	int TWITTER_SEARCH_PAGE_SIZE = 20;
}
