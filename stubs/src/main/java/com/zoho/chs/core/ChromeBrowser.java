// Stand-in for the maker's headless browser service.
package com.zoho.chs.core;

public class ChromeBrowser
{
}
