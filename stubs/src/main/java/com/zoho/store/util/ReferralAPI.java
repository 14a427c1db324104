// Stand-in for the maker's store (billing) service.
package com.zoho.store.util;

public class ReferralAPI
{
}
