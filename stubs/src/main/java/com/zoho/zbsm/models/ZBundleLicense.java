// Stand-in for the maker's bundle subscription library.
package com.zoho.zbsm.models;

public class ZBundleLicense
{
}
