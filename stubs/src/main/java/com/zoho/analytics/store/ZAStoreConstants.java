// Stand-in for the maker's store (billing) service.
package com.zoho.analytics.store;

/** Values the store uses. */
public interface ZAStoreConstants
{
	/** How often a plan is billed. */
	enum BillingFrequency
	{
		None(0), Monthly(1), Yearly(12);

		private final int value;

		BillingFrequency(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}
}
