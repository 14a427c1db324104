// Stand-in for the maker's shared libraries.
package com.zoho.utils;

public class JSONUtils
{
}
