/*
 * Holds the lowercase identifiers of the integrations as string constants, so callers compare and
 * build names from one shared spelling.
 */
package com.zoho.gadgets.server.util.authorization.integrations;

public class IntegrationConstants {

	public static final String OFFICE365 = "office365";
	public static final String OFFICE365_ADMIN = "office365admin";
	public static final String GITHUB = "github";
	public static final String MAILCHIMP = "mailchimp";
	public static final String SAMPLE = "sample";
	public static final String MSTEAMS = "msteams";
	public static final String CISCO = "cisco";
	public static final String SLACK = "slack";
	public static final String ZG_QA = "zgqa";
	public static final String AZURE_DEVOPS = "azuredevops";
}
