// Stand-in for the maker's push notification service.
package com.zoho.pns.api;

public class PnsApi
{
}
