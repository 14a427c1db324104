/*
 * Keeps Microsoft Graph permission scope strings grouped by the integration they belong to, parsed
 * from a space-separated scope string. Each scope is classified by substring into an integration
 * name, and unknown scopes are rejected with an exception. checkIntegration then decides whether
 * the held scopes allow a request to a given integration. The remaining methods remove scopes or
 * whole integrations and render the contents as a string, a comma list or a JSON array.
 */
package com.zoho.gadgets.server.util.microsoft.model;

import com.zoho.gadgets.server.exception.GadgetsServerException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class MSScopes {

	/**
	 * Maps each integration name to its scope strings. A name whose set is emptied by removeScope
	 * is dropped from the map.
	 */
	HashMap<String, HashSet<String>> scopes;

	public MSScopes(String scopes) {
		addAdditionalScopes(scopes);
	}

	/**
	 * Null or empty input throws SER5002. Otherwise the string is split on single spaces, and
	 * blank pieces left by repeated spaces are skipped. An unknown scope throws SER5001 from
	 * getIntegration after the scopes before it have already been added.
	 */
	public MSScopes addAdditionalScopes(String scopes) {
		if (scopes == null || scopes.isEmpty()) {
			throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER5002);
		}
		if (this.scopes == null) {
			this.scopes = new HashMap<>();
		}
		String[] scopeArray = scopes.split(" ");
		for (String scope : scopeArray) {
			if (!scope.trim().isEmpty()) {
				addScope(scope);
			}
		}
		return this;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Appends a space after every scope, so a trailing space is always present. The order
		// follows HashMap and HashSet iteration, not the input order.
		scopes.forEach((i, scopeSet) -> scopeSet.forEach(scope -> sb.append(scope).append(" ")));
		return sb.toString();
	}

	private void addScope(String scope) {
		String integration = getIntegration(scope);
		HashSet<String> scopeSet;
		if (scopes.containsKey(integration)) {
			scopeSet = scopes.get(integration);
		} else {
			scopeSet = new HashSet<>();
		}
		scopeSet.add(scope);
		scopes.put(integration, scopeSet);
	}

	/**
	 * Checks run top to bottom and the first match wins. All but offline_access match on a
	 * substring, e.g. "Calendars.ReadWrite" gives calendars and "GroupMember.Read.All" gives
	 * group.
	 */
	private String getIntegration(String scope) {
		String integration = null;
		if (scope.contains("Calendars.")) {
			integration = "calendars";
		} else if (scope.contains("Contacts.")) {
			integration = "contacts";
		} else if (scope.contains("User.")) {
			integration = "users";
		} else if (scope.contains("Mail.")) {
			integration = "mail";
		} else if (scope.contains("Files.")) {
			integration = "files";
		} else if (scope.contains("Tasks.")) {
			integration = "tasks";
		} else if (scope.contains("Notes.")) {
			integration = "notes";
		} else if (scope.contains("Team.") || scope.contains("Chat.") || scope.contains("Channel.") || scope.contains("ChannelMessage.") || scope.contains("TeamsAppInstallation.") || scope.contains("ChatMessage.")){
			integration = "teams";
		} else if (scope.equals("offline_access")) {
			integration = "offline";
		} else if(scope.contains("DeviceManagementManagedDevices.")){
			integration = "managedDevices";
		} else if (scope.contains("Group.") || scope.contains("GroupMember.")){
			integration = "group";
		} else if (scope.contains("Sites.")) {
			integration = "sites";
		} else if (scope.contains("Directory.")) {
			integration = "directory";
		} else if(scope.contains("DeviceManagementApps.")){
			integration = "deviceAppManagement";
		}
		if (integration != null) {
			return integration;
		}
		throw new GadgetsServerException(GadgetsServerException.GadgetsErrorCode.SER5001);
	}

	/**
	 * Here scope is an integration name such as "calendars", not a permission, and the test is a
	 * substring search over toString's output. With "Calendars.Read offline_access" held, read
	 * access to calendars is true and write access is false. Push and batch are always allowed,
	 * and any unlisted name gives false.
	 */
	public boolean checkIntegration(String scope, boolean isReadWriteScope, String url) {
		String allowedScopes = this.toString();
		boolean isAllowedScope = false;
		if (scope.equals("push") || scope.equals("batch")) {
			isAllowedScope = true;
		} else if (scope.equals("calendars") || scope.equals("events")) {
			isAllowedScope = isReadWriteScope ? allowedScopes.contains("Calendars.ReadWrite") : allowedScopes.contains("Calendars.");
		} else if (scope.equals("contacts")) {
			isAllowedScope = isReadWriteScope ? allowedScopes.contains("Contacts.ReadWrite") : allowedScopes.contains("Contacts.");
		} else if (scope.equals("users")) {
			// For URLs containing /me, reading needs no particular scope. For other users, one of
			// the All-level user scopes is required.
			if (url.contains("/me")) {
				isAllowedScope = isReadWriteScope ? allowedScopes.contains("User.ReadWrite") : true;
			} else {
				isAllowedScope = isReadWriteScope ? allowedScopes.contains("User.ReadWrite.All") : allowedScopes.contains("User.ReadBasic.All") || allowedScopes.contains("User.Read.All") || allowedScopes.contains("User.ReadWrite.All");
			}
		} else if (scope.equals("mail")) {
			if(isReadWriteScope)  {
				// Writes through a /sendMail URL need Mail.Send, and any other mail write needs
				// Mail.ReadWrite.
				if(url.contains("/sendMail")) {
					isAllowedScope = allowedScopes.contains("Mail.Send");
				}else {
					isAllowedScope = allowedScopes.contains("Mail.ReadWrite");
				}
			}else {
				isAllowedScope = allowedScopes.contains("Mail.");
			}
		} else if (scope.equals("files")) {
			isAllowedScope = isReadWriteScope ? allowedScopes.contains("Files.ReadWrite") : allowedScopes.contains("Files.");
		} else if (scope.equals("tasks")) {
			isAllowedScope = isReadWriteScope ? allowedScopes.contains("Tasks.ReadWrite") : allowedScopes.contains("Tasks.");
		} else if (scope.equals("notes")) {
			isAllowedScope = isReadWriteScope ? allowedScopes.contains("Notes.ReadWrite") : allowedScopes.contains("Notes.");
		} else if (scope.equals("group")) {
			isAllowedScope = isReadWriteScope ? allowedScopes.contains("Group.ReadWrite") || allowedScopes.contains("GroupMember.ReadWrite") : allowedScopes.contains("Group.") || allowedScopes.contains("GroupMember.");
		} else if ((scope.equals("sites"))){
			isAllowedScope = allowedScopes.contains("Sites.");
		} else if(scope.equals("managedDevices")){
			isAllowedScope =allowedScopes.contains("DeviceManagementManagedDevices.");
		} else if (scope.equals("teams")){
			isAllowedScope = allowedScopes.contains("Team.") || allowedScopes.contains("Chat.") || allowedScopes.contains("Channel.") || allowedScopes.contains("ChannelMessage.") || allowedScopes.contains("TeamsAppInstallation") || allowedScopes.contains("ChatMessage.");
		} else if(scope.equals("directory")) {
			isAllowedScope =allowedScopes.contains("Directory.");
		} else if (scope.equals("deviceAppManagement")) {
			isAllowedScope =allowedScopes.contains("DeviceManagementApps.");
		}
		return isAllowedScope;
	}

	public boolean removeScope(String scope) {
		String integration = getIntegration(scope);
		boolean removed = scopes.containsKey(integration) && scopes.get(integration).remove(scope);
		if (removed && scopes.get(integration).isEmpty()) {
			scopes.remove(integration);
		}
		return removed;
	}

	/**
	 * Takes a scope string only to find its integration, then drops every scope in that
	 * integration. An unknown scope throws SER5001.
	 */
	public boolean removeIntegration(String scope) {
		String integration = getIntegration(scope);
		boolean removed = false;
		if (scopes.containsKey(integration)) {
			if (scopes.remove(integration) != null) {
				removed = true;
			}
		}
		return removed;
	}

	public String getIntegrations(boolean withMandatoryScope){
		// copy so that leaving out the mandatory integrations does not remove them from the scopes
		Set<String> integrations = new HashSet<>(scopes.keySet());
		if (!withMandatoryScope) {
			integrations.remove("offline");
			integrations.remove("users");
		}
		// Arrays.toString gives "[calendars, offline]" and the brackets are cut off, leaving
		// "calendars, offline". An empty set gives "".
		String integ = Arrays.toString(integrations.toArray());
		return integ.substring(1, integ.length() - 1);
	}

	public JSONArray toArray() {
		JSONArray jar = new JSONArray();
		scopes.forEach((i, scopeSet) -> scopeSet.forEach(scope -> jar.put(scope)));
		return jar;
	}


}
