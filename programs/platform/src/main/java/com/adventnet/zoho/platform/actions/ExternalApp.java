/*
 * Action type that adds nothing and takes all its behaviour from ZohoAction.
 */
package com.adventnet.zoho.platform.actions;

public class ExternalApp extends ZohoAction
{
}
