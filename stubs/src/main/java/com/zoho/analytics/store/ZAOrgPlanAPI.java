// Stand-in for the maker's store (billing) service.
package com.zoho.analytics.store;

public class ZAOrgPlanAPI
{
}
