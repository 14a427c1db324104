// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.automl;

public class AutoMLUtil
{
}
