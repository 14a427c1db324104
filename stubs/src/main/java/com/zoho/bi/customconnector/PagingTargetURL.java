// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.customconnector;

/** A connector URL that is fetched page by page. */
public class PagingTargetURL
{
	/** A request parameter. */
	public static class KeyValuePair
	{
		private final String name;
		private final String value;

		public KeyValuePair(String name, String value)
		{
			this.name = name;
			this.value = value;
		}

		public String getName()
		{
			return name;
		}

		public String getValue()
		{
			return value;
		}
	}
}
