// Stand-in for the maker's REST resource library.
package com.zoho.iam2.rest;

public class ProtoUtil
{
}
