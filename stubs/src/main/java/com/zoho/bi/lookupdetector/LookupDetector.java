// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.lookupdetector;

public class LookupDetector
{
}
