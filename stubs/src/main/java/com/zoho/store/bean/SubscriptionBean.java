// Stand-in for the maker's store (billing) service.
package com.zoho.store.bean;

public interface SubscriptionBean
{
}
