/*
 * Gathers, for a list of workspace ids, the workspace admin, group sharing and individual view
 * sharing rows for a user, and turns them into a JSON summary. The constructor runs the queries at
 * once, choosing one of two paths. When a user id is given, the first path filters each query by
 * that user. Otherwise the second path runs the same three queries plus schedule queries keyed by
 * the requesting user's id. constructHTML only reads the rows already loaded, so it must be called
 * after construction and does no database work.
 */
package com.adventnet.zoho.db.security;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZAMetadataDetailsMailFormat {

	/**
	 * Workspace ids passed as the DBIDS parameter to every query; the constructor replaces this
	 * default list with the caller's list.
	 */
	ArrayList<Long> dbids = new ArrayList<Long>();
	Long zuid;
	StringBuilder metadataMessage = new StringBuilder();
	ArrayList<Object[]> workspaceAdmins = new ArrayList<Object[]>();
	ArrayList<Object[]> workspaceResult = new ArrayList<Object[]>();
	ArrayList<Object[]> groupResult = new ArrayList<Object[]>();
	ArrayList<Object[]> emailSchedule = new ArrayList<Object[]>();
	ArrayList<Object[]> importSchedule = new ArrayList<>();
	ArrayList<Object[]> backupdatabase = new ArrayList<>();
	/**
	 * SQL criteria fragments filled in by generateDetails from zuid; on the path without a user
	 * they keep their initial value.
	 */
	String sharedToCri_vp = "";
	String zuIdToCri_am = "";
	String zuIdToCri_gm = "";

	/**
	 * req is only read when zuId is null, so a caller that passes a user id may pass a null
	 * request.
	 */
	public ZAMetadataDetailsMailFormat(ArrayList<Long> dbids, Long zuId, ZDBRequest req) throws Exception {

		this.dbids = dbids;
		this.zuid = zuId;
		if (zuid != null) {
			generateDetails();
		} else {
			generateDetailsDowngrade(req.getZUID());
		}

	}

	/**
	 * Builds the criteria by concatenating the numeric user id, then fills workspaceResult,
	 * workspaceAdmins and groupResult, which constructHTML reads later.
	 */
	private void generateDetails() throws Exception {
		sharedToCri_vp = "and vp.SHAREDTO = " + zuid;
		zuIdToCri_am = "WHERE am.ZUID = " + zuid;
		zuIdToCri_gm = "WHERE gm.ZUID = " + zuid;

		String workspacedetails = SQLQueryAPI.getSQLString("ZAMetadataDetailsForWorkspaces",
				new Object[][] { { "DBIDS", dbids }, { "SHAREDTO_CRITERIA", sharedToCri_vp } });
		this.workspaceResult = SQLQueryAPI.getAsListOfArray(workspacedetails, null);

		String workspaceadmindetails = SQLQueryAPI.getSQLString("ZAMetadataDetailsForWorkspaceAdmins",
				new Object[][] { { "DBIDS", dbids },{ "ZUID_CRITERIA", zuIdToCri_am } });
		this.workspaceAdmins = SQLQueryAPI.getAsListOfArray(workspaceadmindetails,null);

		String workspacegroupdtails = SQLQueryAPI.getSQLString("ZAMetadataDetailsForGroup", new Object[][] { { "DBIDS", dbids }, 
			{ "ZUID_CRITERIA", zuIdToCri_gm } });
		this.groupResult = SQLQueryAPI.getAsListOfArray(workspacegroupdtails,null);

	}

	/**
	 * Runs the three main queries with the criteria fields as initialised, then loads schedule
	 * rows, using ownerZuId as the ZUID parameter for the last two queries.
	 */
	private void generateDetailsDowngrade(Long ownerZuId) throws Exception {
		String workspacedetails = SQLQueryAPI.getSQLString("ZAMetadataDetailsForWorkspaces",
				new Object[][] { { "DBIDS", dbids }, { "SHAREDTO_CRITERIA", sharedToCri_vp } });
		this.workspaceResult = SQLQueryAPI.getAsListOfArray(workspacedetails, null);

		String workspaceadmindetails = SQLQueryAPI.getSQLString("ZAMetadataDetailsForWorkspaceAdmins",
		new Object[][] { { "DBIDS", dbids },{ "ZUID_CRITERIA", zuIdToCri_am } });
		this.workspaceAdmins = SQLQueryAPI.getAsListOfArray(workspaceadmindetails,null);

		String workspacegroupdtails = SQLQueryAPI.getSQLString("ZAMetadataDetailsForGroup", new Object[][] { { "DBIDS", dbids }, 
			{ "ZUID_CRITERIA", zuIdToCri_gm } });
		this.groupResult = SQLQueryAPI.getAsListOfArray(workspacegroupdtails,null);

		String emailschdetails = SQLQueryAPI.getSQLString("ZAMetadataDetailsForMailSchedule", new Object[][] { { "DBIDS", dbids }});
		this.emailSchedule= SQLQueryAPI.getAsListOfArray(emailschdetails,null);
	
		String importschdetails = SQLQueryAPI.getSQLString("ZAMetadataDetailsForImportSchedule", new Object[][] { { "ZUID", ownerZuId }});
		this.importSchedule= SQLQueryAPI.getAsListOfArray(importschdetails,null);

		String backupdetails = SQLQueryAPI.getSQLString("ZAMetadataDetailsForImportSchedule", new Object[][] { { "ZUID", ownerZuId }});
		this.backupdatabase= SQLQueryAPI.getAsListOfArray(backupdetails,null);
	}

	/**
	 * Builds an object with keys Workspaceadmin, Group and IndividualSharing; each maps to an
	 * empty object when its rows are empty.
	 */
	public JSONObject constructHTML() throws Exception {
		JSONObject metadatamessagetoadmin=new JSONObject();
		JSONObject workspaceadmindetails=new JSONObject();
		JSONObject groupdetails = new JSONObject();
		JSONObject directsharedetails = new JSONObject();
		if (this.workspaceAdmins.size() > 0) {
			// org.json wraps each Object[] row as a nested array, so the value is an array of
			// arrays.
			JSONArray workspaceadmin = new JSONArray(this.workspaceAdmins);
			workspaceadmindetails.put("workspacename",workspaceadmin);
		}
		// Groups rows by workspace name in column 0, joining the names from column 1 with ", ".
		// For example rows (WS1,G1), (WS1,G2), (WS2,G3) give {"WS1":"G1, G2","WS2":"G3"}. Both
		// columns must be non-null because toString is called on them.
		if(this.groupResult.size() > 0) {
			for (int i = 0; i < this.groupResult.size(); i++) {
				Object[] row = this.groupResult.get(i);
				String workspaceName = row[0].toString();
				String groupName = row[1].toString();
				// At i == 0 the object is still empty, so has() alone would already be false
				// there; the i check only skips that lookup.
				if (i != 0 && groupdetails.has(workspaceName)) {
					String addViewId = new String();
					addViewId = groupdetails.getString(workspaceName);
					addViewId = addViewId.concat(", " + groupName);
					groupdetails.remove(workspaceName);
					groupdetails.put(workspaceName, addViewId);
				} else {
					groupdetails.put(workspaceName, groupName);
				}
			}
		}
		// Same grouping as for groups, applied to directly shared views: column 0 is the workspace
		// name and column 1 the view name.
		if (this.workspaceResult.size() > 0) {
			for (int i = 0; i < this.workspaceResult.size(); i++) {
				Object[] row = this.workspaceResult.get(i);
				String workspaceName = row[0].toString();
				String viewName = row[1].toString();
				if (i != 0 && directsharedetails.has(workspaceName)) {
					String addViewId = new String();
					addViewId = directsharedetails.getString(workspaceName);
					addViewId = addViewId.concat(", " + viewName);
					directsharedetails.remove(workspaceName);
					directsharedetails.put(workspaceName, addViewId);
				} else {
					directsharedetails.put(workspaceName, viewName);
				}
			}
		}
		metadatamessagetoadmin.put("Workspaceadmin",workspaceadmindetails);
		metadatamessagetoadmin.put("Group",groupdetails);
		metadatamessagetoadmin.put("IndividualSharing",directsharedetails);
		return metadatamessagetoadmin;
	}
}
