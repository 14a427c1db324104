// Stand-in for the maker's suite integration library.
package com.zoho.db.zohoone;

public class ZRSuite
{
}
