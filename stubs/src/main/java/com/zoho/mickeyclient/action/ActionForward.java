// Stand-in for the maker's web action framework.
package com.zoho.mickeyclient.action;

/** Where a request goes after an action; the framework runs on Struts, so it is Struts' forward. */
public class ActionForward extends org.apache.struts.action.ActionForward
{
}
