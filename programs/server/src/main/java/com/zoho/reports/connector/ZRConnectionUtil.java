package com.zoho.reports.connector;

import java.util.ArrayList;
import java.util.List;

public class ZRConnectionUtil
{
	/**
	 * A URL with query parameters added one by one. The full URL carries the values as given (the
	 * caller encodes it); its text form masks the confidential ones, for logs.
	 */
	public static class TargetURL
	{
		private final String url;
		private final List<String[]> params = new ArrayList<>();

		public TargetURL(String url)
		{
			this.url = url;
		}

		public void addParam(String name, String value, boolean isConfidential)
		{
			params.add(new String[] {name, value, String.valueOf(isConfidential)});
		}

		public String getFullUrl()
		{
			return build(false);
		}

		@Override
		public String toString()
		{
			return build(true);
		}

		/** The URL as logs show it, confidential values masked. */
		public String getURLForLogging()
		{
			return build(true);
		}

		private String build(boolean mask)
		{
			StringBuilder sb = new StringBuilder(url);
			char sep = url.indexOf('?') < 0 ? '?' : '&';
			for (String[] p : params)
			{
				sb.append(sep).append(p[0]).append('=').append(mask && Boolean.parseBoolean(p[2]) ? "*****" : p[1]);
				sep = '&';
			}
			return sb.toString();
		}
	}
}
