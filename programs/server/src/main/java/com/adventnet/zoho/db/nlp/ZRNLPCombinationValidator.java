/*
 * Decides whether a chosen mix of view and filter dimension and measure tables can be queried
 * together. It delegates that decision to ZRRelUtil.validate, passing the table IDs as sets
 * together with the database's graph model, and records the call's duration in nanoseconds with
 * NLPTracer.
 */
package com.adventnet.zoho.db.nlp;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.ZDBRequestHttpImpl;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.za.rel.ZRRelUtil;
import com.zoho.nlp.raz.CombinationValidatorInterface;
import com.zoho.nlp.trace.raz.NLPTracer;
import com.zoho.reports.analytics.query.graph.ZRGraphModel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ZRNLPCombinationValidator implements CombinationValidatorInterface{
	/**
	 * Loaded on the first call and reused afterwards, even if a later call passes a different
	 * zdbID.
	 */
	private ZRGraphModel graphModel = null;
	public ZRNLPCombinationValidator() {
		
	}

	@Override
	public Boolean isCombinationValid(Long zdbID, Long[] viewDimensionTableIDs, Long[] viewMeasureTableIDs,
			Long[] filterDimensionTableIDs, Long[] filterMeasureTableIDs, HttpServletRequest request) throws Exception{
		
		ZDBRequest req = null;
		// With no servlet request, null is passed to the config lookup and to validation.
		if(request!=null) {
			req = new ZDBRequestHttpImpl(request);
		}
		
		if(graphModel == null) {
			DBConfig dbConfig = ZDBCacheAPI.getDBConfig(zdbID, req);
			this.graphModel = dbConfig.getGraphModel();
		} 
		
		// Every array must be non-null, since Arrays.asList on a null array throws
		// NullPointerException; duplicate IDs collapse in the sets.
		Set<Long> selDim = new HashSet<>(Arrays.asList(viewDimensionTableIDs));
		Set<Long> filDim = new HashSet<>(Arrays.asList(filterDimensionTableIDs));
		Set<Long> selMea = new HashSet<>(Arrays.asList(viewMeasureTableIDs));
		// View and filter measures are merged into one set, e.g. {5} and {5,7} give {5,7}.
		selMea.addAll(Arrays.asList(filterMeasureTableIDs));

		long startTime = System.nanoTime();
		// The flag is true whenever at least one measure table, from view or filter, is present.
		Boolean result = ZRRelUtil.validate(selDim, filDim, selMea, graphModel, !selMea.isEmpty(),req);
		long endTime = System.nanoTime();
		NLPTracer.updatedModuleTimeLog("ZRNLPCombinationValidator.isCombinationValid", (endTime - startTime));
		return result;
	}
}
