package com.adventnet.zoho.za;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.zoho.db.common.ZDBAdditionInfoExceptionImpl;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.data.SQLQueryColConstants;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.adventnet.zoho.za.sheet.PivotUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zoho.reports.analytics.query.graph.ZAPathRelInfo;
import com.zoho.reports.framework.formula.ZDBFormulaUtil;
import com.zoho.reports.variable.ZRVariableConstants;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.w3c.dom.Element;

public class ZADOParser implements ZAConstants, ZAAxisConstants, SQLQueryColConstants, ZAErrorCodes, ZRVariableConstants, ZADataConstants, ZDBMetaDataConstants {

    private static final Logger LOGGER =  Logger.getLogger(ZADOParser.class.getName());//No I18N

	public static class DOParser {
		/**
		 * Must be filled before any criteria element is visited, or every criteria column is
		 * rejected.
		 */
		protected HashSet allowedColIds = new HashSet();

		private void visitElement_ZAPathConfig(Element child, ZDBRequest req, String placeOfCall) {
			String modifiedPaths = ZDBGeneralUtil.getAttr(child, "modifiedPaths", false, placeOfCall); //No I18N
			Gson gson = new Gson();
			// The anonymous TypeToken subclass keeps the generic map type, which erasure would
			// otherwise lose, so Gson yields List<Long> values, e.g. {"t":[1,2]}.
			Type type = new TypeToken<LinkedHashMap<String, List<Long>>>(){}.getType();
			LinkedHashMap<String, List<Long>> recentlyModifiedPaths = gson.fromJson(modifiedPaths,type);
			req.setAttribute("MODIFIEDPATHS",ZAPathRelInfo.getPathMapFromOld(recentlyModifiedPaths));
		}

		private void visitElement_ZASaveAs(Element child, ZDBRequest req, String placeOfCall)
				throws Exception {
			String objToCopy = ZDBGeneralUtil.getAttr(child, "objToCopy", false, placeOfCall); //No I18N
			// objToCopy must be a numeric view id, or parsing throws NumberFormatException.
			Map<String, List<ZAPathRelInfo>> referenceViewPathMap = ZRRelUtil.getTableVsPathMapUsingViewId(Long.parseLong(objToCopy), req);
			req.setAttribute("SAVEASPATHS", referenceViewPathMap);
		}
		
		private void visitElement_ZACriteria(Element child, DataObject dao, Long viewId, ZDBRequest req, String placeOfCall,Long dbId)
				throws Exception {
			Row zaCritRow = new Row("ZACriteria");
			UniqueValueHolder uvh = (UniqueValueHolder) zaCritRow.get("ID");
			ZDBPackageAccessUtil.generateValue("ZACriteria", uvh);
			zaCritRow.set(1, uvh);
			zaCritRow.set(2, viewId);

			Long cfId = ZDBGeneralUtil.getReqLongAttr(child, "cno", placeOfCall);
			Long fieldType = ZDBGeneralUtil.getOptionalLongAttr(child, "ft", placeOfCall);

			String operation = ZDBGeneralUtil.getAttr(child, "op", true, placeOfCall);
			zaCritRow.set(5, operation);

			String addontype = ZDBGeneralUtil.getAttr(child, "aot", true, placeOfCall);
			zaCritRow.set(4, addontype);

			String criteria = ZDBGeneralUtil.getAttr(child, "cr", false, placeOfCall);
			Boolean includeTime = (Boolean) zaCritRow.get(14);
			if (addontype.equals("ABSDATECATEGORICAL")) {//No I18N
				try {
					ZAFilterUtil.isValidDateRange(criteria, dao, includeTime);
				} catch (Exception e) {
					throw new ZDBAdditionInfoExceptionImpl("Issue in Date Format:", e);//No I18N
				}
			}
			zaCritRow.set(6, criteria);

			String dispcrit = ZDBGeneralUtil.getAttr(child, "dcr", false, placeOfCall);
			zaCritRow.set(7, dispcrit);

			boolean exclude = ZDBGeneralUtil.getOptionalBooleanAttr(child, "ex", placeOfCall, false);//No I18N
			zaCritRow.set(8, exclude);

			zaCritRow.set(14, true);

			String nr = ZDBGeneralUtil.getAttr(child, "nr", false, placeOfCall);
			Integer st = ZDBGeneralUtil.getOptionalIntAttr(child, "st", placeOfCall);

			// NR is validated only when present, but column 10 is written even when it is null.
			if(nr != null) {
			    validateNR(addontype, nr, operation, st);
            }

			zaCritRow.set(10, nr);
			
			if(st != null) {
			    zaCritRow.set(9, st);
            }

			Boolean dyc = ZDBGeneralUtil.getOptionalBooleanAttr(child, "dyc", placeOfCall, false);
            if(dyc != null) {
                zaCritRow.set(12, dyc ? 1 : 0);
            }
            // The legend order is stripped of markup before being stored.
            String lo = removeXSS(ZDBGeneralUtil.getAttr(child, "lo", false, placeOfCall));
            if (lo != null) {
                zaCritRow.set(11, lo);
            }
			Long colId = cfId;
			// Only columns already placed in allowedColIds are accepted. The log call is wrapped
			// so that a failure while logging cannot replace the ILLEGAL_COLUMN error.
			if (!allowedColIds.contains(colId)) {
				try {
					LOGGER.log(Level.SEVERE , "$$VMF_DEBUG$$ illegal column found allowedColIdsList: {0}  colId: {1} columnCount: {2}", new Object[]{allowedColIds.stream().map( x -> x.toString()).collect(Collectors.joining(",")), colId, allowedColIds.size()});//No i18N
				} catch(Exception ex) {
					LOGGER.log(Level.SEVERE , "error while printing logs  ");
				}
				throw new ZDBException(ILLEGAL_COLUMN, null, null, "ColId : " + colId);//No I18N
			}
			// Field type 0 marks an aggregate formula: the column id goes to column 13 and the
			// operation is overwritten with AGG_FORMULA, while column 3 stays unset. A "po"
			// attribute is then required.
			if (fieldType != null && fieldType == 0) {
				Long parentObjId = ZDBGeneralUtil.getReqLongAttr(child, "po", placeOfCall);
				visitElement_AggFormula(parentObjId, dao, cfId, req, placeOfCall);
				zaCritRow.set(13, cfId);
				zaCritRow.set(5, "AGG_FORMULA");//No I18N
			}
			else {
			    zaCritRow.set(3, colId);
            }
			// The check uses the operation as read from the element, not AGG_FORMULA, and the
			// returned row replaces zaCritRow for everything after it.
			if (ZDBFormulaUtil.isSysFormulaOp(operation)) {
				Long parentObjId = ZDBGeneralUtil.getReqLongAttr(child, "po", placeOfCall);
				zaCritRow = getFormulaRow(parentObjId, dao, zaCritRow, req);
			}



			Long refColId = ZDBGeneralUtil.getOptionalLongAttr(child, "refcolid", placeOfCall);//No I18N
			boolean isRankingCol = true;
			Row rankingRow = null;

            // A ranking row is built only when a reference column is given and the criteria text
            // is non-empty.
            if ((refColId != null) && (isRankingCol) && (criteria != null) && (!criteria.equals(""))) {
				rankingRow = new Row("ZACriteriaRankingDetails");
				// Reusing uvh ties the ranking row to the generated ID of the criteria row above.
				rankingRow.set(2, uvh);

				rankingRow.set(3, refColId);

				String refColOp = ZDBGeneralUtil.getAttr(child, "refcolfun", true, placeOfCall);//No I18N
				rankingRow.set(4, refColOp);

				String refColAot = ZDBGeneralUtil.getAttr(child, "refcolaot", true, placeOfCall);//No I18N
				rankingRow.set(5, refColAot);

				Integer refColSt = ZDBGeneralUtil.getOptionalIntAttr(child, "refcolst", placeOfCall);//No I18N
				int key=6;
				rankingRow.set(key, refColSt);

			}


			// The criteria row is added before validateOperation, but the ranking row only after
			// it returns, so a failed validation leaves no ranking row behind.
			dao.addRow(zaCritRow);

			ZAOperationUtil.validateOperation(zaCritRow,dbId,req);

			if(rankingRow != null){
				dao.addRow(rankingRow);
			}

		}



		private void visitElement_ZALegendCriteria(Element child, DataObject dao, Long viewId, String placeOfCall, HashMap criteriaMap, ZDBRequest req, HashMap<String, String> instKeyMap, Map cidMapping)
		throws Exception

		{
			Row zaLegDetRow = new Row("ZALegendDetails");//No I18N
			// The map is shared across legend elements through the request. A TreeMap keeps
			// entries sorted by the integer legend order.
			Map legendOrderToLegDetMap = (Map) req.getAttribute("LEGORDERTODETMAP");//No I18N
			if (legendOrderToLegDetMap == null) {
				legendOrderToLegDetMap = new TreeMap();
			}//Introduced map of legend order and legend details to sort the legends by legend order
			String vType = ZDBGeneralUtil.getAttr(child, "vt", true, placeOfCall);//No I18N
			boolean isMultiY = vType.equals("multiy");
			String instKey = ZDBGeneralUtil.getAttr(child, "ikey", true, placeOfCall);//No I18N
			Boolean dyc = ZDBGeneralUtil.getOptionalBooleanAttr(child, "dyc", placeOfCall);//No I18N
			boolean exclude = ZDBGeneralUtil.getOptionalBooleanAttr(child, "e", placeOfCall);//No I18N
			String legendOrder = removeXSS(ZDBGeneralUtil.getAttr(child, "lo", true, placeOfCall));//No I18N
			Long colId = ZDBGeneralUtil.getReqLongAttr(child, "cno", placeOfCall);//No I18N

			String originalValue = ZDBGeneralUtil.getAttr(child, "ov", true, placeOfCall);//No I18N
			String legendValue = ZDBGeneralUtil.getAttr(child, "lv", true, placeOfCall);
			String displayValue = ZDBGeneralUtil.getAttr(child, "dv", true, placeOfCall);//No I18N
			Object vciId = null;
			Iterator ite = null;
			// The instance key maps to a numeric string that indexes cidMapping. A non-numeric
			// value throws NumberFormatException, and an unknown key leaves vciId null.
			if ((instKeyMap != null) && (instKeyMap.containsKey(instKey))) {
				Integer vciKey = Integer.parseInt(instKeyMap.get(instKey));
				vciId = cidMapping.get(vciKey);
			}

			if (exclude) {
				// Multi-Y legends need no criteria row. Instead the matching view column instance
				// is queued in DELROWLIST, which criteriaMap must already hold as an ArrayList.
				if (isMultiY) {
					criteriaMap.put("ISCRITROWNEEDED", false);//No I18N
					req.setAttribute("ISMULTIY", true);//No I18N
					ArrayList delRowList = (ArrayList) criteriaMap.get("DELROWLIST");//No I18N
					ite = dao.getRows("ZAViewColInst");//No I18N
					int viewColCount = dao.size("ZAViewColInst");// No I18N
					// only the first matching view column instance is queued for deletion
					while ((viewColCount > 0) && (ite.hasNext())) {
						Row row = (Row) ite.next();

						Object id = row.get(1);
						if ((vciId != null) && (vciId.equals(id))) {
							delRowList.add(row);
							break;
						}
					}
				}
				else {
					criteriaMap.put("ISCRITROWNEEDED", true);//No I18N
					req.setAttribute("ISMULTIY", false);//No I18N
					String operation = ZDBGeneralUtil.getAttr(child, "op", false, placeOfCall);//No I18N
					String aot = ZDBGeneralUtil.getAttr(child, "aot", false, placeOfCall);//No I18N
					Integer st = ZDBGeneralUtil.getOptionalIntAttr(child, "st", placeOfCall);//No I18N
					String oldCriteria = (String) criteriaMap.get("CRITERIA");//No I18N
					String oldDispCriteria = (String) criteriaMap.get("DISPCRITERIA");//No I18N
					String oldLegendOrder = (String) criteriaMap.get("LEGENDORDER");//No I18N
					String oldNR = (String) criteriaMap.get("NR");//No I18N

					// Each excluded legend value is appended with a trailing comma, e.g. "a," plus
					// "b" gives "a,b,". criteriaMap must already hold these four strings, because
					// a missing entry concatenates as the text "null".
					String newCriteria = oldCriteria + legendValue + ",";
					String newDispCriteria = oldDispCriteria + legendValue + ",";
					String newNR = oldNR + legendValue + ",";
					String newLegendOrder = oldLegendOrder + legendOrder + ",";

					criteriaMap.put("CRITERIA", newCriteria);//No I18N
					criteriaMap.put("DISPCRITERIA", newDispCriteria);//No I18N
					criteriaMap.put("NR", newNR);//No I18N
					criteriaMap.put("LEGENDORDER", newLegendOrder);//No I18N

					criteriaMap.put("COLUMNID", colId);//No I18N
					criteriaMap.put("VIEWID", viewId);//No I18N
					criteriaMap.put("OPERATION", operation);//No I18N

					if (aot != null) {
						criteriaMap.put("ADDONTYPE", aot);//No I18N
					}
					criteriaMap.put("EXCLUDE", exclude);//No I18N
					criteriaMap.put("VIEWTYPE", vType);//No I18N

					if (st != null) {
						criteriaMap.put("SUBTYPE", st);//No I18N
					}
					if (dyc != null) {
						// Stored as 4 when dynamic and 1 otherwise.
						criteriaMap.put("DYNCRIT", dyc ? 4 : 1);//No I18N
					}
				}
			}

			zaLegDetRow.set(1, vciId);
			zaLegDetRow.set(2, originalValue);
			String color = removeXSS(ZDBGeneralUtil.getAttr(child, "c", true, placeOfCall));//No I18N
			zaLegDetRow.set(3, color);

			Row r1 = dao.findRow(zaLegDetRow);
			// A details row is added only for an excluded legend with dyc given and no equal row
			// already present. Column 4 holds the inverse of dyc.
			if ((r1 == null) && (dyc != null) && (exclude)) {
				zaLegDetRow.set(4, !dyc);
				dao.addRow(zaLegDetRow);
			}

			if (exclude) {
				LegendOrderDetails legDet = new LegendOrderDetails(legendValue, originalValue, displayValue, color, instKey);
				// The legend order must parse as an integer. A repeated order replaces the earlier
				// legend details.
				legendOrderToLegDetMap.put(Integer.parseInt(legendOrder), legDet);
				req.setAttribute("LEGORDERTODETMAP", legendOrderToLegDetMap);
			}
		}

		private void visitElement_ZALegendCriteriaJS(Element child, DataObject dao, Long viewId, String placeOfCall, ZDBRequest req, HashMap<String, String> instKeyMap, Map cidMapping)
		throws Exception
		{
			// A list rather than a map, so legends keep the order of their elements and duplicates
			// are kept.
			List legendOrderToLegDet_js = (List) req.getAttribute("LEGORDERTODET_JS");//No I18N
			if (legendOrderToLegDet_js == null) {
				legendOrderToLegDet_js = new ArrayList();
			}

			String legId = ZDBGeneralUtil.getAttr(child, "ikey", true, placeOfCall);//No I18N
			String displayValue = ZDBGeneralUtil.getAttr(child, "dv", true, placeOfCall);//No I18N
			String origValue = ZDBGeneralUtil.getAttr(child, "ov", false, placeOfCall);//No I18N
			Integer subType = ZDBGeneralUtil.getOptionalIntAttr(child, "st", placeOfCall);//No I18N
			String oper = ZDBGeneralUtil.getAttr(child, "op", false, placeOfCall);//No I18N
			LegendOrderDetails legDet = new LegendOrderDetails(null, origValue, displayValue, null, legId);
			// Subtype and operation are recorded together, and only when a subtype is present.
			if (subType != null) {
				legDet.addSubType(subType);
				legDet.addOperation(oper);
			}
			legendOrderToLegDet_js.add(legDet);

			req.setAttribute("LEGORDERTODET_JS", legendOrderToLegDet_js);
		}


		private void visitElement_ZALegendRange(Element child, DataObject dao, Long viewId, Map cidMapping, String placeOfCall, HashMap<String, String> instKeyMap, ZDBRequest req)
		throws Exception
		{
			Row zaLegRangeRow = new Row("ZALegendRange");//No I18N
			String instKey = ZDBGeneralUtil.getAttr(child, "inst", true, placeOfCall);//No I18N
			// Unlike the legend criteria handler, instKeyMap must not be null here. Unknown keys
			// and unmapped ids skip the range silently.
			if (instKeyMap.containsKey(instKey)) {
				String vciKey = (String) instKeyMap.get(instKey);
				Integer cid = Integer.parseInt(vciKey);
				if (cidMapping.get(cid) == null) {
					return;
				}
				zaLegRangeRow.set(2, cidMapping.get(cid));
				String label = ZDBGeneralUtil.getAttr(child, "lbl", true, placeOfCall);//No I18N
				// The label is rejected with an error rather than stripped, unlike colours and
				// legend orders.
				throwIfXSS(label, I18NAPI.getValForRequest(req, "zrpt.za.Legend_Label"), viewId);
				zaLegRangeRow.set(5, label);
				Double minRange = ZDBGeneralUtil.getOptionalDoubleAttr(child, "min", placeOfCall);//No I18N
				Double maxRange = ZDBGeneralUtil.getOptionalDoubleAttr(child, "max", placeOfCall);//No I18N
				zaLegRangeRow.set(3, minRange);
				zaLegRangeRow.set(4, maxRange);
				dao.addRow(zaLegRangeRow);
			}
		}

		private void visitElement_ZALegendMap(Element child, DataObject dao, Map cidMapping, String placeOfCall, HashMap<String, String> instKeyMap)
		throws Exception
		{
			Row zaLegDetRow = new Row("ZALegendDetails");//No I18N
			String instKey = ZDBGeneralUtil.getAttr(child, "i", true, placeOfCall);//No I18N
			// Same lookup rule as the legend range: unknown keys or unmapped ids add no row.
			if (instKeyMap.containsKey(instKey)) {
				String vciKey = (String) instKeyMap.get(instKey);
				Integer cid = Integer.parseInt(vciKey);
				if (cidMapping.get(cid) == null) {
					return;
				}
				zaLegDetRow.set(1, cidMapping.get(cid));
				String key = ZDBGeneralUtil.getAttr(child, "k", true, placeOfCall);//No I18N
				zaLegDetRow.set(2, key);

				String color = ZDBGeneralUtil.getAttr(child, "c", false, placeOfCall);//No I18N
				if (color != null) {
					color = removeXSS(color);
					zaLegDetRow.set(3, color);
				}
				Boolean sc = ZDBGeneralUtil.getOptionalBooleanAttr(child, "sc", placeOfCall);//No I18N
				if (sc != null) {
					zaLegDetRow.set(4, sc);
				}
				Integer bflyPos = ZDBGeneralUtil.getOptionalIntAttr(child, "bp", placeOfCall);//No I18N
				if (bflyPos != null) {
					zaLegDetRow.set(5, bflyPos);
				}

				dao.addRow(zaLegDetRow);
			}
		}

		private void visitElement_ZAPVCritProp(Element child, Long viewId, String placeOfCall, HashMap pvcpMap, HashMap<String, String> instKeyMap)
		throws Exception
		{
			String cr = ZDBGeneralUtil.getAttr(child, "cr", false, placeOfCall);//No I18N
			// The criteria is rewritten with the instance key map first and then validated against
			// it.
			String newCr = PivotUtil.getNewCritStr(cr, instKeyMap);

			newCr = PivotUtil.validatePvtCriteria(newCr, instKeyMap);
			Integer cs = ZDBGeneralUtil.getOptionalIntAttr(child, "cs", placeOfCall);//No I18N
			Row zaPvCrPropRow = new Row("ZAPVCritProp");//No I18N
			zaPvCrPropRow.set(2, viewId);
			zaPvCrPropRow.set(3, newCr);
			zaPvCrPropRow.set(5, "");
			if (cs != null) {
				zaPvCrPropRow.set(4, cs);
			}
			// Keyed by the rewritten criteria, so a repeated criteria keeps only the last row.
			pvcpMap.put(newCr, zaPvCrPropRow);
		}
	}
}
