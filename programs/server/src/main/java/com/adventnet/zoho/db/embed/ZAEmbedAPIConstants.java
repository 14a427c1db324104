/*
 * Names shared by the embed and publish code: JSON and map keys, the upper-case names of a view's
 * publish URL options, and their default values. ZAEmbedAPIUtil implements this interface, so it
 * uses these names unqualified as map keys, request fields and switch labels.
 */
package com.adventnet.zoho.db.embed;

import java.util.ArrayList;
import java.util.Arrays;

public interface ZAEmbedAPIConstants {
	
	 int MODE_KEY_PRESENT = 1;
	 int MODE_KEY_NOT_PRESENT = 2;
	 int MODE_PUBLIC = 3;
	 int MODE_IMAGE = 4;
	 /**
	  * A Salesforce tab permission entry counts as granted only when it equals this value;
	  * getPublishPermissions uses it to turn the permission array into booleans.
	  */
	 int ALLOW = 1;
	 /**
	  * setVariablesAndCols appends these login variables after the database's own variable names,
	  * so the list it returns ends with these four entries.
	  */
	 ArrayList DEFAULT_VARIABLES = new ArrayList(Arrays.asList("system.login.email", "system.login.firstname", "system.login.lastname", "system.login.fullname"));
	 
	 String ISPUBLIC = "isPublic";
	 String MODE = "mode"; 
	 String DISPNAME = "dispName";
	 String TYPE = "type";
	 String CHART_TYPE = "chartType";
	 String PUBLIC = "public";
	 String PRIVATE = "private"; 
	 String PUBLISHDATA = "publishData";
	 String ISPUBLISHUSERLICENSE = "isPublishUserLicense";
     String ISORGPUBLIC = "isOrgPublic"; 
     String ISPUBLISHALLOWED = "isPublishAllowed";
     String ISPRIVATE = "isPrivate";
	 String FILTERCRITERIA = "filterCriteria";
	 String DBID = "dbId";
	 String DRILLTYPEINDEX = "drillTypeIndex";
	 String SELECTED_VUDCOLS = "selectedVUDCols"; 
	 String SELECTED_DRILLCOLS = "selectedDrillCols";
	 String SHOWONLYSELCOLS = "showOnlySelCols";
	 String ISPRIVATELINKALLOWED = "isPrivateLinkAllowed";
	 String URL_INTERACTIVE = "url_interactive";
	 String EMBEDURL = "embedUrl";
     String PLPSWD = "plPswd";
     String SFEMBED = "sfEmbed";
     String SHOWCHARTOPTION = "showChartOption";
     String SHOWLEGEND = "showLegend";
     
	 String GETPRIVATEKEY = "GETPRIVATEKEY";	
	 String REGENPRIVATEKEY = "REGENPRIVATEKEY";
	 String PASSWORD = "password";
	 String FILTERCRITERIAMSG = "filterCriteriaMsg";
	 String INVALIDCRITERIA = "invalidCriteria";
	 String TABLESLIST = "tableList";
	 String OTHERVUDTABLEIDS = "otherVudTableIds";
	 String OTHERVUDTABLESDT = "otherVubTablesDetail";
	 String ENABLEFILTERCRITERIA = "enableFilterCriteria";
	 String COLINFO = "colInfo";
	 String ISLISTED = "isListed";
	 
	 String VARIABLESANDCOLS = "variablesAndCols";
	 String VARIABLENAMES = "variableNames";
	 String INVOLVEDTABLENAMES = "involvedTableNames";
	 String INVOLVEDCOLUMNS = "involvedColumns"; 
	 String COLUMNINFO = "columnInfo";
	 String PERMSARRAY = "permsArray";
	 String PERMISSIONS = "permissions";
	 String PERMINFO = "permInfo";
	 String PERMSTRING = "permString";
	 String VUDCOLEDITALLOWED = "vudColEditAllowed";
	 String ZAVIEWCOLS = "zaViewCols";
	 String VUDTABLESDT = "vudTablesDetail";
	 String VIEWTYPE = "viewType";
	 String VALIDATE = "validate";
	 String ORGNAME = "orgName";
	 String VIEWINFO = "viewInfo";
	 
	 String STANDALONE = "STANDALONE";
	 String INTERACTIVE = "INTERACTIVE";
	 
	 /**
	  * These match publish option keys after getURLParams upper-cases them. LEGEND_POSITION is the
	  * short form LP, so a stored key lp or Lp lands in that case.
	  */
	 String DATATYPESYMBOL = "DATATYPESYMBOL";
	 String SEARCHBOX = "SEARCHBOX";
	 String SHOWHIDEOPT = "SHOWHIDEOPT";
	 String INCLUDE_SOCIAL_WIDGETS = "INCLUDE_SOCIAL_WIDGETS";
	 String REMTOOLBAR = "REMTOOLBAR";
	 String INCLUDETITLE = "INCLUDETITLE";
	 String INCLUDEDESC = "INCLUDEDESC";
	 String TITLE = "TITLE";
	 String DESCRIPTION = "DESCRIPTION";
	 String ZOHO_CRITERIA = "ZOHO_CRITERIA";
	 String LEGEND_POSITION = "LP";
	 String INTERVAL = "INTERVAL";
	 String WIDTH = "WIDTH";
     String HEIGHT = "HEIGHT";
     /**
      * getURLParams falls back to these when a stored width, height or interval can't be read as a
      * number. An interval with no usable value is stored as -1.
      */
     int DEFAULT_WIDTH = 800;
     int DEFAULT_HEIGHT = 600;
	 Long DEFAULT_INTERVAL = -1L;
}
