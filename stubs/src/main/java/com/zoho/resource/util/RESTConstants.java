// Stand-in for the maker's REST resource library.
package com.zoho.resource.util;

public class RESTConstants
{
}
