// Stand-in for the maker's bundle subscription library.
package com.zoho.zbsm.onpremise.core;

public class ZBundleInit
{
}
