// Stand-in for the maker's web action framework.
package com.zoho.mickeyclient.action;

public class ActionForward
{
}
