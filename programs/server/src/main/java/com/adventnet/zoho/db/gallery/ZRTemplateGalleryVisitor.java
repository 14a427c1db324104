/*
 * Resolves template object names to objects in a destination workspace. A name has "$$" stripped.
 * When CONNDBINFOID is not -1 and the DATASOURCESELECTION attribute is non-empty, " (selection)"
 * is appended before the name is looked up in the inherited destdbMap or relational model.
 * setVisitor re-keys a destdbMap entry from its full display name to the part before "(".
 */
package com.adventnet.zoho.db.gallery;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.zoho.reports.framework.template.ConnectorVisitor;
import com.zoho.reports.framework.template.TempDBIdNameHolder;

public class ZRTemplateGalleryVisitor extends ConnectorVisitor {

	public ZRTemplateGalleryVisitor(ZDBRequest req,Long dbId,Long connDBInfoId) throws Exception {
		super(req,dbId,connDBInfoId);
	}

	@Override
	public Long getObjectIdForName(TempDBIdNameHolder objHolder) {
		String actDispName = "";
		
		// For example, "$$Sales$$" becomes "Sales", and with selection "CRM" the next step makes
		// it "Sales (CRM)".
		String srcName = objHolder.getName().replace("$$", "");
		if(req.getRequiredLongParam("CONNDBINFOID") != -1 && !req.getAttribute("DATASOURCESELECTION").toString().equals("")){
			srcName+=" ("+req.getAttribute("DATASOURCESELECTION").toString()+")";
		}
		
		// Returns null when no destination entry has exactly the composed name.
		return destdbMap.get(srcName);
	}
	
	@Override
	public Object[] getTableDetails(TempDBIdNameHolder objHolder) throws Exception
	{
		// The parent's lookup takes precedence; the display-name search runs only when it finds
		// nothing.
		Object[] toReturn = super.getTableDetails(objHolder);
		
		if(toReturn == null)
		{
			String srcName = objHolder.getName().replace("$$", "");
			if(req.getRequiredLongParam("CONNDBINFOID") != -1 && !req.getAttribute("DATASOURCESELECTION").toString().equals(""))
			{
				srcName += " ("+req.getAttribute("DATASOURCESELECTION").toString()+")";
			}
			
			if(srcName != null)
			{
				toReturn = getRelModel().getTabDetByDispName(srcName);
			}
			else
			{
				toReturn = getRelModel().getTabDetByDispName(objHolder.getName());
			}
		}

		return toReturn;
	}

	public String getActualNameForReports(TempDBIdNameHolder objHolder) throws Exception {
		String actualName = null;
		
		actualName = objHolder.getName().replace("$$", "");
		
		// With CONNDBINFOID of -1, the stripped name is returned without a suffix.
		if(req.getRequiredLongParam("CONNDBINFOID") != -1)
		{
			if(!req.getAttribute("DATASOURCESELECTION").toString().equals(""))
			{
				actualName+=" ("+req.getAttribute("DATASOURCESELECTION").toString()+")";
			}
			// If the composed name has no destination ID, the raw holder name is used again, with
			// any "$$" kept.
			if(getObjectIdForName(objHolder)==null)
			{
				actualName=objHolder.getName();
			}
		}
		
		return actualName;
	}

	/** Whether the destination workspace has a view of exactly the holder's name. */
	public boolean checkViewExist(TempDBIdNameHolder objHolder) {
		return destdbMap.containsKey(objHolder.getName());
	}

	/** The column of the holder's name in the destination table that stands for the table holder, or null. */
	public Object[] getColumnDetails(TempDBIdNameHolder tblHolder, TempDBIdNameHolder colHolder) throws Exception {
		Object[] tabDet = getTableDetails(tblHolder);
		if(tabDet == null)
			return null;
		// Element 3 of the table details is taken as the view ID whose config holds the column
		// metadata.
		ViewConfig vc = ZDBCacheAPI.getConfig((Long) tabDet[3], req);
		return vc.getColMetaModelByColName(colHolder.getName());
	}

	public void setVisitor(Long objId) throws Exception{
		ViewConfig vc = ZDBCacheAPI.getConfig(objId,req);
		String modName = vc.getDisplayName();
		String moduleName=null;
		// "Sales (CRM)" splits into "Sales " and "CRM)", so moduleName is "Sales " with its
		// trailing space. A name without "(" is kept whole.
		String modNameStr[] = modName.split("\\(");
		if(!modName.contains("(")){
			moduleName=modName;
		}
		if(modNameStr.length >1)
			moduleName = modNameStr[0];
		// The entry is moved only if it existed under the full display name, and its value is
		// re-parsed as a Long.
		Object obj =destdbMap.remove(modName);
		if(obj != null)
			destdbMap.put(moduleName,Long.parseLong(obj.toString()));
	}
}
