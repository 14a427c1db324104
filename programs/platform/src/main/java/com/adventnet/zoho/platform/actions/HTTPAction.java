/*
 * Action with no members, relying only on the ActionSupport defaults.
 */
package com.adventnet.zoho.platform.actions;

import com.opensymphony.xwork2.ActionSupport;

public class HTTPAction extends ActionSupport{}
