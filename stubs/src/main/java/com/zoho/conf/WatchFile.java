// Stand-in for the maker's configuration library.
package com.zoho.conf;

public class WatchFile
{
}
