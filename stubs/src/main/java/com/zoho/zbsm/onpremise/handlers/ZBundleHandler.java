// Stand-in for the maker's bundle subscription library.
package com.zoho.zbsm.onpremise.handlers;

public class ZBundleHandler
{
}
