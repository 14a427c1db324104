// Stand-in for the maker's shared libraries.
package com.zoho.integrations.server.util;

public class DCUtils
{
}
