// Stand-in for the maker's shared libraries.
package com.zoho.integrations.server.util.constants;

public class DataCenterConstants
{
}
