// Stand-in for the maker's push notification service.
package com.zoho.acs.api;

public class AcsApi
{
}
