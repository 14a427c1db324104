/*
 * Holds the shared constant vocabulary for dashboards: string keys for layout, theme, settings and
 * per-view properties in request and response data, upper-case keys for stored element details,
 * fixed slot positions in a config criteria row, default sizes, theme property paths and queue
 * defaults. As an interface, every field is implicitly public static final, so all implementers
 * and importers read the same values and nothing here holds mutable state. The three lookup
 * collections at the end are filled once, when the interface is initialised, and then wrapped as
 * unmodifiable, so callers can read them but any put or add throws UnsupportedOperationException.
 * Keys are matched as exact strings, so changing a value changes what every reader and writer
 * sees.
 */
package com.adventnet.zoho.db.dashboard;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The String and primitive fields are compile-time constants, so classes compiled against them
 * copy the value into their own code; after changing one, those classes must be recompiled to see
 * it.
 */
public interface ZDBDashboardConstants {

	/**
	 * ELEMENT_ID has the same value as RESPONSE_LAYOUT_KEY, and SETTINGS_ID the same as
	 * RESPONSE_SETTINGS_KEY; THEME_ID is "theme" while RESPONSE_THEME_KEY is "themes", so the two
	 * theme keys are not interchangeable.
	 */
	String	ELEMENT_ID				= "layout";
	String	THEME_ID				= "theme";
	String	SETTINGS_ID				= "settings";
	
	/**
	 * Keys for one view's placement and properties; VIEW_TYPE ("type") and VIEW_VIEWTYPE
	 * ("viewType") are separate keys, so a value stored under one is not found under the other.
	 */
	String	VIEW_ID					= "viewId";
	String	PARENT_VIEW_ID			= "pvId";
	String	VIEW_TYPE				= "type";
	String	VIEW_LEFT				= "x";
	String	VIEW_TOP				= "y";
	String	VIEW_HEIGHT				= "height";
	String	VIEW_WIDTH				= "width";
	String	VIEW_PROPERTY			= "properties";
	String	VIEW_PERMISSIONS		= "permissions";
	String	VIEW_VIEWTYPE			= "viewType";
	String	VIEW_VIEWTYPEVAL		= "viewTypeVal";
	
	String	TEXT_ID					= "textId";
	String  HTML_CONTENT			= "content";
	
	String	TEXT_VIEWTYPE			= "text";
	String  CONFIG_ID				= "configId";
	String	DASHBOARD_ID			= "dashboardId";
	
	/**
	 * KEY_COLLAPSE_LEG ("collapseLeg") and KEY_COLLAPSE_LEGEND ("collapseLegend") below are
	 * distinct strings and address different entries.
	 */
	String 	KEY_SHOW_TITLE			= "showTitle";
	String 	KEY_SHOW_DESC			= "showDesc";
	String  KEY_SHOW_UF			    = "showUF";
	String  KEY_COLLAPSE_LEG		= "collapseLeg";
	
	String 	KEY_COLLAPSE_LEGEND		= "collapseLegend";
	String  KEY_SHOW_SEARCHBOX		= "showSearchBox";
	String  KEY_LEGEND_POSITION		= "legendPosition";
	String  KEY_IS_OLD_CONFIG		= "oldConfig";
	String  KEY_IS_EXCLUDE_DASH_UF  = "excludeDashUF";
	/**
	 * This value is all lower case, unlike its camel-case neighbours; string-keyed lookups are
	 * case-sensitive, so "useAsFilter" would not match it.
	 */
	String  KEY_USE_AS_FILTER		= "useasfilter";
	String  KEY_IS_ENABLE_ALL_DASH_UF	= "enableAllUserFilters";
	String  KEY_TIMELINE_COL_MAP	= "timeLineColMap";
	String	KEY_IS_APPLY_DASH_UF	= "applyDashUF";
	String  KEY_IS_APPLY_OTHER_REPORT_CRITERIA   = "applyFilterFromReports";
	
	String ANALYSISVIEWDETS = "ANALYSISVIEWDETS";
	String ZRMOBILE_DASHBOARD = "ZRMOBILE_DASHBOARD";
	String ANALYSISVIEWDETS_OLD = "ANALYSISVIEWDETS_OLD";
	
	String LAYOUT_NODE_KEY = "ZRDashboardLayout";
	String THEME_NODE_KEY  = "ZDBDashboardTheme";
	String SETTINGS_NODE_KEY = "ZDBDashboardSetting";
 
	/**
	 * For Response
	 */
	
	String RESPONSE_LAYOUT_KEY   = "layout";
	String RESPONSE_THEME_KEY    = "themes";
	String RESPONSE_SETTINGS_KEY = "settings";
	String RESPONSE_PALETTE_KEY  = "palette";
	String RESPONSE_PERMLEVEL    = "permLevel";
	String RESPONSE_UF    		 = "uf";
	String RESPONSE_QUEUE_LIMIT  = "qLimit";
	String RESPONSE_PRELOAD_VMF_QUEUE_LIMIT  = "preloadQLimit";
	String RESPONSE_ANALYSIS_VIEWS_COUNT  = "analysisViewCount";
	String RESPONSE_GRID_VIEWS_COUNT  = "gridViewCount";
	String RESPONSE_DISPLAY_NAME_KEY    = "displayName";
	String RESPONSE_DESCRIPTION_KEY    = "description";
	String RESPONSE_CAN_PRELOAD  = "canPreLoad";
	String RESPONSE_SLIDER_BOUNDS ="sliderBounds";
	String RESPONSE_VMF_REPORT_LEVEL_MAP  = "vmfReportLevelMap";
	String RESPONSE_ISPUBLIC = "isPublic";
	String RESPONSE_IMAGE_FORMATS    		 = "imageFormats";
	String IMG_URL_PREFIX	= "imgURLPrefix";
	
	/**
	 * Integer codes for export formats: 0 for PDF and 1 for HTML.
	 */
	int  EXPORT_PDF = 0;
	int  EXPORT_HTML = 1;
	
/**
 * For Config
 **/
	
	String COMPBODYEL = "COMPBODYEL";

	/**
	 * Upper-case keys used when building a dashboard config.
	 */
	String COLUMN_ID = "COLUMN_ID";
	String ORIGCOLNAME = "ORIGCOLNAME";

	String ADDONTYPE = "ADDONTYPE";
	String OPERATION = "OPERATION";
	String EXCLUDE = "EXCLUDE";
	String SUBTYPE = "SUBTYPE";
	String NR = "NR";

	String UITYPE = "UITYPE";
	String LABEL = "LABEL";
	String ISALLVAL = "ISALLVAL";
	String POSITION = "POSITION";
	String WIDTH = "WIDTH";

	String CRITERIA = "CRITERIA";
	String DISPLAYCRITERIA = "DISPLAYCRITERIA";
	String DEFAULTCRITERIA = "DEFAULTCRITERIA";
	String DEFAULTDISPLAYCRITERIA = "DEFAULTDISPLAYCRITERIA";

	String CUSTOMDATEFILTER = "CUSTOMDATEFILTER";
	String INCLUDETIME = "INCLUDETIME";

	String CASCADELIST = "CASCADELIST";

	String FIELD_COL_TYPE = "FIELD_COL_TYPE";
	String PARENT_OBJ_ID = "PARENT_OBJ_ID";
	String DBCOLNAME = "DBCOLNAME";
	/**
	 * IS_VALID_COL and RELROW_PRESENT hold the same string, so reading or writing through either
	 * name touches the same entry.
	 */
	String IS_VALID_COL = "RELROW_PRESENT";
	String RELROW_PRESENT = "RELROW_PRESENT";
	String REL_OPERATION = "REL_OPERATION";
	String REL_SUBTYPE = "REL_SUBTYPE";
	String REL_NR = "REL_NR";
	String REL_CRITERIA = "REL_CRITERIA";
	String REL_DISPCRITERIA = "REL_DISPCRITERIA";
	
	/**
	 * For Temporary Extended Information.
	 */
	String ZDBDS_CONFIGID_KEY = "CONFIGD";
	/**
	 * Upper-case keys for per-element extended information. Some values differ from their constant
	 * names, for example ZDBDS_WIDTH_KEY is "IMGWIDTH" and ZDBDS_EXPANDABLE_KEY is "EXPENABLE", so
	 * code must go through the constants rather than retyping names.
	 */
	String ZDBDS_DASHBOARD_ID = "DASHBOARDID";
	String ZDBDS_VIEWID_KEY = "VIEWID";
	String ZDBDS_ELTITLE_KEY = "ELTITLE";
	String ZDBDS_VTITLE_KEY = "VTITLE";
	String ZDBDS_ELVMFILTER_KEY = "ELVMFILTER";
	String ZDBDS_ELDESC_KEY	= "ELDESC";
	String ZDBDS_TYPE_KEY = "TYPE";
	String ZDBDS_TYPE_VALUE_KEY = "TYPE_VALUE";
	String ZDBDS_STATUS_KEY = "STATUS";
	String ZDBDS_PARENTVIEWID_KEY = "PARENTVIEWID";
	String ZDBDS_SHOWTITLE_KEY = "SHOWTITLE";
	String ZDBDS_SHOWVMFILTER_KEY = "SHOWVMFILTER";
	String ZDBDS_COLLAPSELEGEND_KEY = "COLLAPSELEGEND";
	String ZDBDS_SHOWDESC_KEY = "SHOWDESC";
	String ZDBDS_SBOX_KEY = "SBOX";
	String ZDBDS_EXPANDABLE_KEY = "EXPENABLE";	
	String ZDBDS_VUD_KEY = "VUD";	
	String ZDBDS_TEXT_KEY = "TEXT";
	String ZDBDS_TEXT_LENGTH_KEY = "TEXT_LENGTH";
	String ZDBDS_ELTYPE_KEY = "ELTYPE";
	String ZDBDS_COLHEIGHT_KEY = "COLHEIGHT";
	String ZDBDS_COLSPAN_KEY = "COLSPAN";
	String ZDBDS_WIDTH_KEY = "IMGWIDTH";
	String ZDBDS_HEIGHT_KEY = "IMGHEIGHT";
	String ZDBDS_IMGFILEID_KEY = "IMGFILEID";
	String ZDBDS_LEGENDPOS_KEY = "LEGENDPOS";
	String ZDBDS_COLWIDTH_KEY = "COLWIDTH";
	String ZDBDS_INNERCOLWIDTH_KEY = "INNERCOLWIDTH";
	String ZDBDS_EXCLUDEDASHGLOBALFILTERS_KEY = "EXCLUDEDASHGLOBALFILTERS";
	//Flag which indicates if relation should c/w user filter to ALL USER FILTERS
	String ZDBDS_ENABLEALLUSERFILTERS_KEY = "ENABLEALLUSERFILTERS";
	//Which column to compare for ALL USER FILTERS (currently will be used for TIMELINE)
	String ZDBDS_TLCOLUMNMAPPING_KEY = "TLCOLUMNMAPPING";
	/**
	 * These two use the ZDBDBC_ prefix but are string keys in the same family as the ZDBDS_ keys
	 * around them, not row positions.
	 */
	String ZDBDBC_USEASFILTER_KEY = "USEASFILTER";
	String ZDBDBC_APPLYOTHERREPORTFILTERCRITERIA_KEY = "APPLYOTHERREPORTFILTERCRITERIA";
	//map of viewids with report level.
	String ZDBDS_VMFRPTLVLMAP_KEY = "VMFREPORTLVLMAP";
	String ZDBDS_APPLYDASHGLOBALFILTERS_KEY = "APPLYDASHGLOBALFILTERS";
	
	/**
	 * Element type values; a stored type is compared against these exact upper-case strings.
	 */
	String ZDBDS_ELEMTYPE_VIEW ="VIEW";
	String ZDBDS_ELEMTYPE_HTML = "HTML";
	String ZDBDS_ELEMTYPE_UF = "USERFILTERS";
	String ZDBDS_ELEMTYPE_BLANK = "BLANK";
	String ZDBDS_ELEMTYPE_SPACER = "SPACER";
	String ZDBDS_ELEMTYPE_IMGFILE = "IMGFILE";
	String ZDBDS_ELEMTYPE_DELETED = "DELETED";
	String ZDBDS_ELEMTYPE_ADJUSTDIV = "ADJUSTDIV";
	
	String ZDBDS_FILTER_CRITERIA_STATUS = "FILTER_CRITERIA";
	
	// dashboard config criteria table row index
	int ZDBDBC_VIEWID = 0;
	/**
	 * Each position is the previous one plus one, so from ZDBDBC_VIEWID at 0 the chain gives
	 * ROWIDX 1, COLIDX 2, TYPE 11, IMGFILEID 13 and CONFIGID 24. Inserting or reordering a
	 * constant shifts every later position, and rows laid out with the old positions would then be
	 * read from the wrong slots.
	 */
	int ZDBDBC_ROWIDX = ZDBDBC_VIEWID + 1;
	int ZDBDBC_COLIDX = ZDBDBC_ROWIDX + 1;
	int ZDBDBC_INNERROWIDX = ZDBDBC_COLIDX + 1;
	int ZDBDBC_COLHEIGHT = ZDBDBC_INNERROWIDX + 1;
	int ZDBDBC_TITLE = ZDBDBC_COLHEIGHT + 1;
	int ZDBDBC_DESC = ZDBDBC_TITLE + 1;
	int ZDBDBC_SBOX = ZDBDBC_DESC + 1;
	int ZDBDBC_EXPENABLE = ZDBDBC_SBOX + 1;
	int ZDBDBC_VUD = ZDBDBC_EXPENABLE + 1;
	int ZDBDBC_COLSPAN = ZDBDBC_VUD + 1;    //10	
	int ZDBDBC_TYPE = ZDBDBC_COLSPAN + 1;		
	int ZDBDBC_HTMLCONTENT = ZDBDBC_TYPE + 1;
	int ZDBDBC_IMGFILEID = ZDBDBC_HTMLCONTENT + 1;
	int ZDBDBC_WIDTH = ZDBDBC_IMGFILEID + 1;
	int ZDBDBC_HEIGHT = ZDBDBC_WIDTH + 1;				//15
	int ZDBDBC_LEGENDPOS = ZDBDBC_HEIGHT + 1;
	int ZDBDBC_SHOWVMFILTER = ZDBDBC_LEGENDPOS + 1;	
	int ZDBDBC_COLWIDTH = ZDBDBC_SHOWVMFILTER + 1;
	int ZDBDBC_INNERCOLIDX = ZDBDBC_COLWIDTH + 1;
	int ZDBDBC_INNERCOLWIDTH = ZDBDBC_INNERCOLIDX + 1;	//20
	int ZDBDBC_APPLYDASHGLOBALFILTERS = ZDBDBC_INNERCOLWIDTH + 1;
	int ZDBDBC_TLCOLUMNMAPPING = ZDBDBC_APPLYDASHGLOBALFILTERS + 1;
	int ZDBDBC_USEASFILTER = ZDBDBC_TLCOLUMNMAPPING + 1;
	int ZDBDBC_CONFIGID = ZDBDBC_USEASFILTER + 1;	//24
	/**
	 * This step adds 2 rather than 1, so position 25 has no named constant and this one is 26; a
	 * row needs at least 27 entries to reach it.
	 */
	int ZDBDBC_ENABLEALLUSERFILTERS = ZDBDBC_CONFIGID + 2;				//26
	//-------------------------------------------------------------------------------------
	
	double ZDBDBC_EXPANDEDDEFAULTWIDTH = 1;
	/**
	 * Each object width is its container width less the same margin: 1 − 0.9849340866290018 and
	 * 0.5 − 0.4849340866290018 both give about 0.0150659.
	 */
	double ZDBDBC_EXPANDEDDEFAULTOBJWIDTH = 0.9849340866290018;
	double ZDBDBC_CONTRACTEDDEFAULTWIDTH = 0.5;
	double ZDBDBC_CONTRACTEDDEFAULTOBJWIDTH = 0.4849340866290018;
	/**
	 * Height fractions are kept separately for expanded and contracted reports, widgets, user
	 * filters and the add-to-dashboard widget.
	 */
	double ZDBDBC_ADD_TO_DASHBOARD_WIDGET_HEIGHT = 0.10763358778625955;
	double ZDBDBC_EXPANDEDDEFAULTHEIGHT = 0.2938706968933669;
	double ZDBDBC_CONTRACTEDDEFAULTHEIGHT = 0.5989761092150171;
	double ZDBDBC_WIDGETDEFAULTHEIGHT = 0.4089761092150171;
	double ZDBDBC_USER_FILTER_DEFAULT_HEIGHT = 0.1024682124158564;
	
	/**
	 * Layout sizes in grid units: the contracted report width of 40 is half the total of 80, the
	 * widget width of 20 is a quarter, and the small 30 and large 50 widths sum to the total of
	 * 80.
	 */
	long ZRDL_TOTALDEFAULTWIDTH = 80;
	long ZRDL_CONTRACTEDDEFAULTWIDTHREPORT = 40;
	long ZRDL_CONTRACTEDDEFAULTWIDTHWIDGET = 20;
	long ZRDL_DEFAULTHEIGHTWIDGET = 10 ;
	long ZRDL_DEFAULTHEIGHTREPORT = 30;
	long ZRDL_DEFAULTHEIGHTUF = 10;
	long ZRDL_SMALLDEFAULTWIDTH = 30;
	long ZRDL_LARGEDEFAULTWIDTH = 50;
	
	String ZDBDTHEME_DEFAULT_STRING = "";
	String ZDBDTHEME_DEFAULT_STR = "Default";
	String ZDBDTHEME_ISDEFAULT_KEY = "default";
	/**
	 * Theme type identifiers are stored as strings "1" to "6", so they are compared as strings,
	 * not numbers.
	 */
	String ZDBDTHEME_TYPE_1 = "1";
	String ZDBDTHEME_TYPE_2 = "2";
	String ZDBDTHEME_TYPE_3 = "3";
	String ZDBDTHEME_TYPE_4 = "4";
	String ZDBDTHEME_TYPE_5 = "5";
	String ZDBDTHEME_TYPE_6 = "6";
	
	String ZDBDTHEME_TYPE_KEY = "type";
	
	/**
	 * Theme property keys form dotted paths, with "child." prefixing properties of each element
	 * inside the dashboard.
	 */
	String ZDBDTHEME_BACKGROUND_KEY = "background";
	String ZDBDTHEME_CHILD_BACKGROUND_KEY = "child.background";	
	
	String ZDBDTHEME_CHILD_TITLE_FONT_COLOR_KEY = "child.title.font.color";
	String ZDBDTHEME_CHILD_TITLE_FONT_NAME_KEY = "child.title.font.fontname";
	String ZDBDTHEME_CHILD_TITLE_FONT_STYLE_KEY = "child.title.font.fontstyle";
	String ZDBDTHEME_CHILD_TITLE_FONT_SIZE_KEY = "child.title.font.fontsize";
	
	String ZDBDTHEME_CHILD_DESC_FONT_COLOR_KEY = "child.desc.font.color";
	String ZDBDTHEME_CHILD_DESC_FONT_NAME_KEY = "child.desc.font.fontname";
	String ZDBDTHEME_CHILD_DESC_FONT_STYLE_KEY = "child.desc.font.fontstyle";
	String ZDBDTHEME_CHILD_DESC_FONT_SIZE_KEY = "child.desc.font.fontsize";
	
	String ZDBDTHEME_CHILD_TITLE_BGCOLOR_KEY = "child.title.background";
	String ZDBDTHEME_CHILD_TITLE_BWB_KEY = "child.title.border.width.bottom";
	String ZDBDTHEME_CHILD_TITLE_BC_KEY = "child.title.border.color";
	
	String ZDBDTHEME_CHILD_BORDER_WT_KEY = "child.border.width.top";
	String ZDBDTHEME_CHILD_BORDER_C_KEY = "child.border.color";
	String ZDBDTHEME_CHILD_BORDER_R_KEY = "child.border.radius";
	
	/**
	 * Multi-colour type identifiers "1" to "4" are strings, while ZDBDTHEME_MC_LIMIT further down
	 * is the int 5.
	 */
	String ZDBDTHEME_MC_TYPE_1		= "1";
	String ZDBDTHEME_MC_TYPE_2		= "2";
	String ZDBDTHEME_MC_TYPE_3		= "3";
	String ZDBDTHEME_MC_TYPE_4		= "4";
	
	String ZDBDTHEME_TYPE5_MC_KEY	  = "child.border.multicolor.type";
	String ZDBDTHEME_TYPE6_MC_KEY	  = "child.title.background.multicolor.type";
	String ZDBDTHEME_CHILD_PALETTE_MC_KEY   = "child.paletteType";
	String ZDBDTHEME_CHILD_SHADOW_KEY 	    = "child.shadow";
	/**
	 * The three offset strings end in a space, so anything appended directly after them stays
	 * separate; DARK and LIGHT are decimal strings, "0.5" and "0.2".
	 */
	String ZDBDTHEME_SHADOW_LOW			= "0px 0px 3px 0 ";
	String ZDBDTHEME_SHADOW_MEDIUM		= "0px 0px 8px 0 ";
	String ZDBDTHEME_SHADOW_HIGH		= "0px 0px 13px 0 ";
	String ZDBDTHEME_SHADOW_DARK		= "0.5"; 
	String ZDBDTHEME_SHADOW_LIGHT		= "0.2";
	
	int	   ZDBDTHEME_MC_LIMIT			= 5;
	
	String ZDBDTHEME_FONT_COLOR = "font.color";
	String ZDBDTHEME_FONT_FAMILY = "font.family";
	String ZDBDTHEME_GRID_COLOR = "gridClr";
	String ZDBDTHEME_ISDARK = "isdark";
	
	/**
	 * Queue size defaults are strings, so they must be parsed before numeric use; the two keys
	 * below are the property names that go with them.
	 */
	String ZDBDQ_DEFAULT_SIZE = "4";
	String ZDBD_PRELOADVMQ_DEFAULT_SIZE = "1";
	String ZDBDQ_GLOBAL_SIZE_KEY = "zdb.global.dashboard.queue.size";
	String ZDBD_GLOBAL_PRELOADVMQ_SIZE_KEY = "zdb.global.dashboard.preloadvmf.queue.size";
	
	/*************** For Mobile BI ***************/
	int ZRDL_MOBILEBI_DEFAULT_WIDTH = 40;
	int ZRDL_MOBILEBI_DEFAULT_HEIGHT = 30;

	String ZA_DASH_COLUMNID_TABLEOBJID_FETCHED = "ZA_DASH_COLUMNID_VS_TABLEOBJID_FETCHED";
	
	// Dashboard settings keys.
	String ZDBDSETTINGS_VUD 	= "dash.vud";
	String ZDBDSETTINGS_DRILL_DOWN 	= "dash.drilldown";
	String ZDBDSETTINGS_RPTASFILTER 	= "dash.useAsFilter";
	String ZDBDSETTINGS_SMARTALIGNCHARTS 	= "dash.smartAlignCharts";
	String ZDBDSETTINGS_EXPORT 	= "dash.export";

	String ZDBDSETTINGS_EXPORT_CSV			=	"dash.export.csv";
	String ZDBDSETTINGS_EXPORT_EXCEL 		=	"dash.export.excel";
	String ZDBDSETTINGS_EXPORT_PDF			=	"dash.export.pdf";
	String ZDBDSETTINGS_EXPORT_HTML 		=	"dash.export.html";
	String ZDBDSETTINGS_EXPORT_IMAGE  		=	"dash.export.image";
	String ZDBDSETTINGS_EXPORT_ZOHO_SHEET	=	"dash.export.zohoSheet";
	
	
	/**
	 * Maps an upper-case export type code to its settings key, for example "XLS" to
	 * "dash.export.excel". Lookup is case-sensitive, so "csv" or an unknown code gets null. The
	 * double-brace form fills an anonymous HashMap subclass, and the unmodifiable wrapper stops
	 * later changes.
	 */
	Map<String, String> EXPORT_TYPE_VS_DASH_SETTINGS_KEY = Collections.unmodifiableMap(new HashMap<String, String>() {{
				put("CSV",ZDBDSETTINGS_EXPORT_CSV);
				put("XLS",ZDBDSETTINGS_EXPORT_EXCEL);
				put("PDF",ZDBDSETTINGS_EXPORT_PDF);
				put("HTML",ZDBDSETTINGS_EXPORT_HTML);
				put("IMG",ZDBDSETTINGS_EXPORT_IMAGE);
				put("ZSHEET",ZDBDSETTINGS_EXPORT_ZOHO_SHEET);
				}});
			
	/**
	 * Each value here is a message key for the display name of a setting, not text shown as-is.
	 */
	String ZDBDSETTINGS_OPERATION_KEY_VUD 	= "zrpt.common.viewunderlyingdata";
	String ZDBDSETTINGS_OPERATION_KEY_DRILL_DOWN  			=	"zrpt.common.drilldown";
	String ZDBDSETTINGS_OPERATION_KEY_RPTASFILTER 			=	"zrpt.dashboard.settings.report_as_filter";
	String ZDBDSETTINGS_OPERATION_KEY_EXPORT_CSV			=	"zrpt.common.exportcsv";
	String ZDBDSETTINGS_OPERATION_KEY_EXPORT_EXCEL			=	"zrpt.common.exportxls";
	String ZDBDSETTINGS_OPERATION_KEY_EXPORT_PDF			=	"zrpt.common.exportpdf";
	String ZDBDSETTINGS_OPERATION_KEY_EXPORT_HTML 			=	"zrpt.common.exporthtml";
	String ZDBDSETTINGS_OPERATION_KEY_EXPORT_IMAGE			=	"zrpt.common.exportimg";
	String ZDBDSETTINGS_OPERATION_KEY_EXPORT_ZOHO_SHEET			=	"zrpt.db_exportmenu_zsheet.tip.title";
			
	/**
	 * Maps nine settings keys to their message keys. ZDBDSETTINGS_EXPORT ("dash.export") and
	 * ZDBDSETTINGS_SMARTALIGNCHARTS have no entry, so get returns null for them.
	 */
	Map<String, String> PROPERTY_VS_OPERATION_I18N_KEYS = Collections.unmodifiableMap(new HashMap<String, String>() {{
				put(ZDBDSETTINGS_VUD,ZDBDSETTINGS_OPERATION_KEY_VUD);
				put(ZDBDSETTINGS_DRILL_DOWN,ZDBDSETTINGS_OPERATION_KEY_DRILL_DOWN);
				put(ZDBDSETTINGS_RPTASFILTER,ZDBDSETTINGS_OPERATION_KEY_RPTASFILTER);
				put(ZDBDSETTINGS_EXPORT_CSV,ZDBDSETTINGS_OPERATION_KEY_EXPORT_CSV);
				put(ZDBDSETTINGS_EXPORT_EXCEL,ZDBDSETTINGS_OPERATION_KEY_EXPORT_EXCEL);
				put(ZDBDSETTINGS_EXPORT_PDF,ZDBDSETTINGS_OPERATION_KEY_EXPORT_PDF);
				put(ZDBDSETTINGS_EXPORT_HTML,ZDBDSETTINGS_OPERATION_KEY_EXPORT_HTML);
				put(ZDBDSETTINGS_EXPORT_IMAGE,ZDBDSETTINGS_OPERATION_KEY_EXPORT_IMAGE);
				put(ZDBDSETTINGS_EXPORT_ZOHO_SHEET,ZDBDSETTINGS_OPERATION_KEY_EXPORT_ZOHO_SHEET);
				}});
				
	/**
	 * Holds exactly one key, KEY_TIMELINE_COL_MAP, so contains("timeLineColMap") is true and any
	 * other key is false.
	 */
	Set<String> ZRD_IDMAP_HASHSET = Collections.unmodifiableSet(new HashSet<String>() 
	{{
				  add(KEY_TIMELINE_COL_MAP);
				}});

}
