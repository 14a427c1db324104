// Stand-in for the maker's client view framework.
package com.adventnet.client;

public enum ClientErrorCodes
{
	VIEW_NOT_PRESENT
}
