// Stand-in for the maker's analytics platform library.
package com.zoho.analytics.platform;

public class ZASolutionUtil
{
}
