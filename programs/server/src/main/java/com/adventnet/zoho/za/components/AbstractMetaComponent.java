/*
 * Builds the chart JSON shared by chart components and adds dynamic-threshold series to it. init
 * stores the view DataObject and the ChartContext, creates sort details when the context has none,
 * runs the query and prepares the sort axis; every method that reads ctx depends on this.
 * constructThreshold adds one series per per-cell scope entry through addTholdData and
 * perCellJSON, then getOtherColTholdData adds one series per threshold row that has a scope
 * property. A running seriesCount numbers these series, and each series index is written under
 * DYN_THRESHOLD_SERIES. The legend helpers adjust the sort details that init created.
 */
package com.adventnet.zoho.za.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.IndexHashList;
import com.adventnet.zoho.za.ZAAxisConstants;
import com.adventnet.zoho.za.ZAChartSortDetails;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZAFieldInstance;
import com.adventnet.zoho.za.ZAUIUtil;
import com.adventnet.zoho.za.ZAUtil;
import com.adventnet.zoho.za.ZDBAnalysisUtil;
import com.adventnet.zoho.za.operation.ZAOperation;
import com.adventnet.zoho.za.util.JSONRespGenerator;
import com.zoho.reports.analytics.lazyload.LazyLoadUtil;
import com.zoho.reports.analytics.query.model.ZADataProcessor;
import com.zoho.reports.analytics.visualization.chart.json.JSOND3;
import com.zoho.reports.analytics.visualization.chart.threshold.DynThresholdUtil;
import com.zoho.reports.analytics.visualization.chart.threshold.DynamicThreshold;
import com.zoho.reports.analytics.visualization.chart.threshold.ThresholdDataAPI;
import com.zoho.reports.analytics.visualization.chart.threshold.ThresholdObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractMetaComponent implements MetaComponent, ZAConstants, ZAAxisConstants, ZAThresholdConstants
{
	private static final Logger LOGGER = Logger.getLogger(AbstractMetaComponent.class.getName());
	/**
	 * Only stored and returned here; it starts false.
	 */
	boolean imgMashup = false;

	public boolean isImgMashup()
	{
		return imgMashup;
	}

	public void setImgMashup(boolean newIsImgMashup)
	{
		imgMashup = newIsImgMashup;
	}

	/**
	 * Adds one threshold series per index from the per-cell scope, filling each entered chartdata
	 * object through addTholdData. For example, with seriesCount 3 and scope [0, 2], the series
	 * are tagged 3 and 4, and numbering continues at 5 in getOtherColTholdData.
	 */
	protected JSONObject constructThreshold(JSONObject json, int seriesCount, Object[] yLblProp, IndexHashList catList, HashMap dataPntsMap) throws Exception
	{
		ArrayList<Integer> scopeArr = DynThresholdUtil.getPerCellScope(yLblProp);
		JSOND3 d3 = new JSOND3(json);
		for(int i=0,j=scopeArr.size();i<j;i++){
			int tholdIdx = scopeArr.get(i);
			JSONArray thValArr = (JSONArray)yLblProp[31];
			// A JSON null at this index gives a null val, which perCellJSON turns into NaN and
			// then a null y value when func is 0.
			Double val = !thValArr.isNull(tholdIdx) ? ((Double)thValArr.get(tholdIdx)) : null;
			// Binds seriesCount+1 items to the chartdata selection and enters it, so the visitor
			// below fills the new slot.
			d3.selectAllFromRoot("seriesdata","chartdata").data(seriesCount+1).enter();
			d3.visitor((datum,idx,src, parIdx, parSelection, args)->{
					addTholdData(src, tholdIdx, val, yLblProp, catList, dataPntsMap);
					return null;
			});
			d3.selectFromRoot("seriesdata").attr("DYN_THRESHOLD_SERIES",seriesCount);
			// Only charts outside XYCOMPONENT_CHARTS that are not COMBO get the client init
			// handler.
			if(!XYCOMPONENT_CHARTS.contains(ctx.getGraphType()) && ctx.getGraphType() != COMBO)
				d3.selectFromRoot("chart","plot", "events").attr("init","ZDBJSCDynThreshold_initChart");
			seriesCount++;
		}
		DynThresholdUtil.addThresholdLabel(ctx,d3);
		ctx.getDynThreshold().setTickLabels(catList);
			// yLblProp[1] is read as the axis string, and the updated seriesCount carries the
			// numbering into the per-column thresholds.
			return getOtherColTholdData(d3.getRoot(),catList,seriesCount,(String)yLblProp[1]);
	}
	private JSONObject getOtherColTholdData(JSONObject json,IndexHashList catList,int seriesCount,String axis)
	throws Exception
	{
		HashMap<String,List<Object[]>> queryDataMap=new HashMap<String,List<Object[]>>();
		// All row lookups below read from this clone of the chart configuration.
		DataObject thDao=(DataObject)(ctx.getZAConfig()).clone();
		Criteria clrCr=new Criteria(new Column("ZAViewColInst","VIEWTYPE"),"COLORAXIS",0);
		Row clrVCRow=thDao.getRow("ZAViewColInst",clrCr);
		Iterator<Row> itr=thDao.getRows("ZATholdInst");
		JSOND3 d3 = new JSOND3(json);
		HashMap<String,ChartContext> ctxMap = new HashMap<String,ChartContext>();
		while(itr.hasNext()){
			Row thRow=itr.next();
			String propName=(String)thRow.get(2);
			// Threshold rows with no PROPNAME+".scope" double property are skipped, so they get no
			// series.
			Criteria scopeCr=new Criteria(new Column("ZADoubleProp","PROPNAME"),propName+".scope",0);
			Row row= thDao.getRow("ZADoubleProp",scopeCr);
			if(row==null)
				continue;
			Criteria cr=new Criteria(new Column("ZAStringProp","PROPNAME"),propName,0);
			Row strRow=thDao.getRow("ZAStringProp",cr);
			String thLabel=(String)strRow.get(3);
			List< Object[]> sortedData;
			ChartContext thrCtx;
			int catIdx;
			int valIdx;
			// In the non-lazy path, results are cached under COLID, or F_COLID when COLID is null,
			// followed by the operation. COLID 42 with "AVG" gives "42AVG". Rows that share a key
			// reuse both the ChartContext and the fetched data, so each key is queried once.
			if(!LazyLoadUtil.isLazyLoadAllowed(ctx.getZDBRequest())){
			Long colId=(Long)thRow.get(3); //COLID
			String key=colId+"";
			if(colId==null)
			{
				Long fColId=(Long)thRow.get(4); //F_COLID
				key=fColId+"";
			}
			String operation=(String)thRow.get(5); //OPERATION
			key=key+operation;
			Object [] thDetails=DynThresholdUtil.getTholdDao(ctx,thRow,clrVCRow,axis);
			DataObject tholdDao=(DataObject)thDetails[0];
			boolean hasAggFilter=(Boolean)thDetails[1];
			List<Object[]> storedData =queryDataMap.get(key);
			ChartContext thCtx = null;
			if(storedData==null)
			{
				thCtx = new ChartContext(ctx.getZDBRequest(),tholdDao);
				thCtx.setGraphType(ctx.getGraphType());
				ctxMap.put(key,thCtx);
			}else{
				thCtx = ctxMap.get(key);
			}
			thrCtx = thCtx;
			List<Object[]> data=storedData==null?ThresholdDataAPI.getTholdData(ctx,thrCtx,hasAggFilter):storedData;
			// For a YAXIS threshold, categories come from the X index and values from the Y index;
			// any other axis swaps them.
			catIdx=axis.equals("YAXIS")?thrCtx.getXIdx():thrCtx.getYIdx();
			valIdx=axis.equals("YAXIS")?thrCtx.getYIdx():thrCtx.getXIdx();
			sortedData =DynThresholdUtil.getSortedList(ctx,catIdx,valIdx,catList,data);
			queryDataMap.put(key,data);
			}else{
				// Under lazy load nothing is queried: the indices are -1, the list is empty and
				// the main ctx is used, so perCellJSON writes no points.
				catIdx = -1;
				valIdx = -1;
				sortedData = new IndexHashList();
				thrCtx = ctx;
			}
			
			Row clrRow=thDao.getRow("ZAColorProp",new Criteria(new Column("ZAColorProp","PROPNAME"),propName,0));
			java.awt.Color thClr=new java.awt.Color((Integer)clrRow.get("STARTCOLOR"));
			// Keeps only the low 24 bits as six hex digits, so an RGB int of 0xFF336699 becomes
			// "#336699".
			String clr="#"+String.format("%06x", thClr.getRGB() & 0xffffff);
			int strokeWidth=DynThresholdUtil.getStrokeWidth(thDao,propName+".style");
			String dashStyle=DynThresholdUtil.getDashStyle(ctx,thDao,propName+".style");
			d3.selectAllFromRoot("seriesdata","chartdata").data(seriesCount+1).enter();
			// getValue declares no checked exception, so a JSONException is rethrown wrapped in a
			// RuntimeException.
			d3.visitor(new JSOND3.DatumVisitor()
			{
				public Object getValue(Object datum, int idx,JSONObject src, int parIdx,JSOND3.Selection parSelection,Object...args)
				{
					try{
					perCellJSON(src,sortedData,catList,catIdx,valIdx,thrCtx,clr,dashStyle,strokeWidth,-1.0,null,null,thLabel,null,axis);
					}catch(JSONException ex){
						throw new RuntimeException(ex.getMessage(),ex);
					}
					return null;
				}
			});
			if(LazyLoadUtil.isLazyLoadAllowed(ctx.getZDBRequest())){
				// Records which series index belongs to this property and axis, because its points
				// were left empty above.
				ctx.getDynThreshold().setPerCellTholdInfo(propName,axis,seriesCount);
			}
			// The post-increment writes the current index and then advances the counter for the
			// next row.
			d3.selectFromRoot("seriesdata").attr("DYN_THRESHOLD_SERIES",seriesCount++);
			if(!XYCOMPONENT_CHARTS.contains(ctx.getGraphType()) && ctx.getGraphType() != COMBO)
				d3.selectFromRoot("chart","plot", "events").attr("init","ZDBJSCDynThreshold_initChart");
		}
		return d3.getRoot();
	}
	/**
	 * Fills one series object. When data is non-null, each point comes from the queried rows,
	 * unless lazy load is on, in which case no points are added. When data is null, each category
	 * gets a computed threshold value. isLazyLoad reads the ctx parameter, while the graph type
	 * and the threshold object come from the field this.ctx.
	 */
	private void perCellJSON(JSONObject src, List<Object[]> data, IndexHashList catList,int catIdx,int valIdx,ChartContext ctx,String clr,String dashStyle,int strokeWidth,double func,HashMap hm,HashMap avgMap,String label,Double val,String axis)
	throws JSONException
	{
		boolean isLazyLoad = LazyLoadUtil.isLazyLoadAllowed(ctx.getZDBRequest());
		int grpType = this.ctx.getGraphType();
			// The series is drawn as LINE by default and as SCATTER for BAR and STACKED_BAR
			// charts.
			int gt = this.ctx.getZCGraphType(LINE);
			if(grpType==BAR ||grpType==STACKED_BAR)
				gt = this.ctx.getZCGraphType(SCATTER);
			DynamicThreshold dynThold = this.ctx.getDynThreshold();
			// The axis string's hashCode is compared with XAXIS to choose the X or Y index of the
			// main context.
			int refAxisIdx = axis.hashCode()==XAXIS?this.ctx.getXIdx():this.ctx.getYIdx();
			Integer fmtColIdx = dynThold.formatMap.get(refAxisIdx);
			JSONArray axisorder = new JSONArray();
			axisorder.put(0);
			src.put("yaxiscolumnorder",axisorder);
			src.put("type", gt);
			src.put("color",clr);
			src.put("strokeWidth",strokeWidth);
			src.put("dashStyle",dashStyle);
			src.put("hideInLegend",true);
			src.put("tholdLabel",label);
			src.put("seriesname","DY_TH");
			src.put("fmtColIdx",fmtColIdx);
			ZAOperation xOpInst = catIdx==-1?null:ctx.getZAOperation(catIdx);
			ZAOperation yOpInst = valIdx==-1?null:ctx.getZAOperation(valIdx);
			JSONArray groupdat = new JSONArray();
			src.put("data",groupdat);
			// One point is made per category position, and getFormattedValue reads data.get(i), so
			// the queried list is expected to hold at least catList.size() entries.
			int itemCount = catList.size();
			for(int i=0;i<itemCount;i++)
			{
				JSONArray groupVal = new JSONArray();
				if(data!=null)
				{
					if(!isLazyLoad){
						groupVal = getFormattedValue(ctx,data,i,catIdx,valIdx,grpType);
						groupdat.put(groupVal);
					}
				}
				else
				{
					Object catVal = catList.get(i);
					// A nonzero func selects getPerCellValue with func truncated to int. Otherwise
					// the fixed val is used, or NaN, which yields a null y.
					double tholdVal = func!=0?DynThresholdUtil.getPerCellValue(hm,avgMap,catVal,(int)func):(val!=null?val.doubleValue():Double.NaN);
					Object xVal = catVal!=null?xOpInst.getDispVal(catVal, grpType):null;
					Object yVal = Double.isNaN(tholdVal)? null : yOpInst.getDispVal(tholdVal, grpType);
					groupVal.put(JSONRespGenerator.formatJsonVal(xVal, ctx, catIdx));
					groupVal.put(JSONRespGenerator.formatJsonVal(yVal, ctx, valIdx));
					groupdat.put(groupVal);
				}
			}//endof for
			if(XYCOMPONENT_CHARTS.contains(grpType) || grpType == COMBO)
				src.put("plotoptions", DynThresholdUtil.getPlotOptions(dashStyle,strokeWidth));
		}
		/**
		 * Returns an [x, y] pair. A component stays null when the element is not an Object[] or
		 * its cell is null, and is still passed through formatJsonVal.
		 */
		private JSONArray getFormattedValue(ChartContext ctx,List<Object[]> data,int idx,int catIdx,int valIdx,int grpType)
		{
			Object xVal = null;
			Object yVal = null;
			JSONArray groupVal = new JSONArray();
			if(data.get(idx) instanceof Object[])
			{
				ZAOperation xOpInst = ctx.getZAOperation(catIdx);
				ZAOperation yOpInst = ctx.getZAOperation(valIdx);
				Object [] vals = data.get(idx);
				if(vals[catIdx]!=null)
					xVal = xOpInst.getDispVal(vals[catIdx], grpType);	
				if(vals[valIdx]!=null)
					yVal = yOpInst.getDispVal(vals[valIdx], grpType);	
			}//endof if
				groupVal.put(JSONRespGenerator.formatJsonVal(xVal, ctx, catIdx));
				groupVal.put(JSONRespGenerator.formatJsonVal(yVal, ctx, valIdx));
			return groupVal;
		}
		/**
		 * Reads the entries at idx from the arrays held in yLblProp and draws the series from the
		 * main context's threshold object for the value index. For an X-axis threshold, the values
		 * are on X and the categories are on Y.
		 */
		private void addTholdData(JSONObject src,int idx,Double val, Object[] yLblProp, IndexHashList catList, HashMap<Object,Integer> dataPntsMap)
		{
			try{
			JSONArray thLblArr = (JSONArray)yLblProp[30];
			String label = thLblArr.getString(idx);
			JSONArray thFuncArr = (JSONArray)yLblProp[35];
			double func = thFuncArr.getDouble(idx);
			JSONArray thClrArr = (JSONArray)yLblProp[32];
			String clr = thClrArr.getString(idx);
			JSONArray thStyleArr = (JSONArray)yLblProp[36];
			String style = thStyleArr.getString(idx);
			JSONArray thStokeArr = (JSONArray)yLblProp[37];
			double stroke = thStokeArr.getDouble(idx);
			DynamicThreshold dynThold = ctx.getDynThreshold();
			String axis = (String)yLblProp[1];
			int axisType = axis.hashCode();
			int valIdx = axisType == XAXIS?ctx.getXIdx():ctx.getYIdx();
			int catIdx = axisType == XAXIS?ctx.getYIdx():ctx.getXIdx();
			ThresholdObject tholdObj = dynThold.getThresholdObject(valIdx);
			HashMap hm = tholdObj.tholdMap;
			HashMap avgMap = new HashMap();
			// When func is 1, each data-point key is averaged as tVal[2][1] divided by its count,
			// so 30 over 6 points gives 5.0. A key with no threshold entry averages to 0.
			if(func == 1)
			{
				Set keys = dataPntsMap.keySet();
				Iterator itr = keys.iterator();
				while(itr.hasNext())
				{
					Object key = itr.next();
					int count = dataPntsMap.get(key);
					double [][] tVal = (double [][])hm.get(key);
					if(tVal==null)
					{
						avgMap.put(key,0);
						continue;
					}//endof if
					double s = tVal[2][1];
					avgMap.put(key,s/count);
				}//endof while
			}//endof if
			perCellJSON(src,null,catList,catIdx,valIdx,ctx,clr,style,(int)stroke,func,hm,avgMap,label,val,axis);
			}catch(JSONException ex){
				throw new RuntimeException(ex.getMessage(),ex);
			}
		}

/**
 * Delegates to the data provider's empty-result check on the context set by init.
 */
public boolean isNoData() throws Exception
{
	return ctx.getDataProvider().isEmptyResult();
}

    /**
     * Null until init runs.
     */
    protected ChartContext ctx = null;

    protected DataObject ipData = null;

    /**
     * The steps run in this order: sort details are created only when missing and before the query
     * runs, then the sort axis is set, the DO array is added and the view columns are added.
     */
    public void init(DataObject ipData, ChartContext ctx) throws Exception
    {
		LOGGER.log(Level.FINE, "ipData {0}", ipData);
        this.ipData = ipData;
        this.ctx = ctx;
        if (ctx.getSortDetails() == null)
        {
            ZAChartSortDetails sortDetails = new ZAChartSortDetails(ctx.getZAConfig());
            setSortInfo(ctx,sortDetails);
        }
        ZADataProcessor.getQueryResult(this.ctx);
        ZASortUtil.setSortAxis(ctx);
        ChartContext.addDOArrayInCtx(ipData, ctx);

		ZAUIUtil.addViewColForZAVC(ctx);
    }

    /**
     * Custom sort is allowed only when a sort category row exists and its operation is
     * CATEGORICAL, is a string for the graph type, and the context allows sorting.
     */
    private void setSortInfo(ChartContext ctx,ZAChartSortDetails sortInfo)throws Exception
    {
        HashMap<Row,Integer> rowVsSortType = new HashMap<Row,Integer>();
        Row catRow =  ZASortUtil.getSortCategoryRow(ctx);
        boolean custSortAllowed=false;
        if(catRow!=null)
        {
            ZAFieldInstance fi = ctx.getZAFieldInstance(catRow);
            ZAOperation opInst = fi.getZAOperation();
            int aot = opInst.getAddOnType();
            if (aot == CATEGORICAL && opInst.isString(ctx.getGraphType(),aot) && ctx.isSortAllowed())
                custSortAllowed = true;
        }
        // With multiple Y columns, a sortBy of 1 is reset to 0.
        if(ctx.isMultipleY() && (sortInfo.getSortBy()==1))
            sortInfo.setSortBy(0);
        sortInfo.setCategoryRow(catRow);
        sortInfo.setCustSortAllowed(custSortAllowed);
        ctx.setSortDetails(sortInfo);
        int graphType = ctx.getGraphType();
        // Only single-Y stacked bars with the same domain and color field get per-row sort types.
        // For sortBy 1 the ORDERBY_COL rows are reordered to [2, 0, 1] and row 2 carries the sort
        // type; for sortBy 0, row 0 carries it.
        if(!ctx.isMultipleY() && (graphType == STACKED_BAR))
        {
            Row[] row = (Row[]) ctx.getFromContext(ORDERBY_COL);
            if(ctx.isSameDomainClr())
            {
                int sortBy = sortInfo.getSortBy();
                if(sortBy == 1)
                {
                    ctx.addInContext(ORDERBY_COL,new Row[] { row[2],row[0], row[1] });
                    rowVsSortType.put(row[2], sortInfo.getSortType());
                }
                else if(sortBy == 0)
                    rowVsSortType.put(row[0], sortInfo.getSortType());
            }
        }
        // SORT_TYPE is added to the context only when some row received a sort type.
        if(!rowVsSortType.isEmpty())
            ctx.addInContext(SORT_TYPE,new ZASortDetails(rowVsSortType));
    }


    /**
     * Returns false unless both rows use the same field and operation. For MEACATEGORY, axis sort
     * applies when neither row has a ZARange or both ranges are equal, so 10.0 and 10.0 pass while
     * 10.0 and 5.0, or only one range present, fail. For other operations, an aggregate or color
     * type 2 disables it.
     */
    protected boolean isApplyAxisSortInLegend(Row domainRow, Row clrRow) throws Exception
    {
        boolean applyAxisSort = true;
        ZAFieldInstance clrFI = ctx.getZAFieldInstance(clrRow);
        ZAFieldInstance domainFI = ctx.getZAFieldInstance(domainRow);
        ZAOperation clrOper = clrFI.getZAOperation();
        ZAOperation domainOper = domainFI.getZAOperation();

        if(clrFI.getId().longValue() == domainFI.getId().longValue() && domainOper.getOperation().equals(clrOper.getOperation()))
        {
            if(domainOper.getOperation().equals("MEACATEGORY"))
            {
                DataObject data = ctx.getZAConfig();
                Row domainRange = data.getRow("ZARange", domainRow);
                Row clrRange = data.getRow("ZARange", clrRow);
		if (domainRange != null || clrRange != null)
		{
	                Double range1 = domainRange != null ?((Double)domainRange.get(2)) : null;
        	        Double range2 = clrRange != null ? ((Double)clrRange.get(2)) : null;
                	if((range1==null || range2==null) || range1.doubleValue() != range2.doubleValue())
                    		applyAxisSort  = false;
		}
            }
            else if(domainOper.isAggregate() || (domainOper.getClrType()==2))
                applyAxisSort = false;
            return applyAxisSort;
        }
        return false;
    }

    /**
     * For the same field, returns true only when both operations map to the "time" data type,
     * compared by hashCode. For different fields, an aggregate color operation or color type 2 is
     * enough.
     */
    protected boolean canConvertBarToStkdBar(Row domainRow, Row clrRow) throws Exception
    {
        ZAFieldInstance clrFI = ctx.getZAFieldInstance(clrRow);
        ZAFieldInstance domainFI = ctx.getZAFieldInstance(domainRow);
        ZAOperation clrOper = clrFI.getZAOperation();
        ZAOperation domainOper = domainFI.getZAOperation();

        if(clrFI.getId().longValue() == domainFI.getId().longValue())
        {
            String clrDataType = ZDBAnalysisUtil.getDataType(clrOper.getOpCode());
            String domainDataType = ZDBAnalysisUtil.getDataType(domainOper.getOpCode());

            if(clrDataType.hashCode() == "time".hashCode() && domainDataType.hashCode() == "time".hashCode())
                return true;
        }
        else if(clrOper.isAggregate() || (clrOper.getClrType()==2))
            return true;
        return false;
    }

    /**
     * Legend sort is turned off in two cases: when the axis sort is reused, in which case the
     * context is also marked same-domain, or when the color operation is aggregate, has color type
     * 2, or the subgraph is ST_BUTTERFLY. Custom legend sort is decided separately below.
     */
    protected void setLegendSortInfo(Row domainRow, Row clrRow) throws Exception
    {
        int clrIdx = ctx.getFirstClrIdx();
        ZAOperation clrOpr = ctx.getZAOperation(clrIdx);
        ZAChartSortDetails sortDetails = ctx.getSortDetails();
        if(isApplyAxisSortInLegend(domainRow, clrRow))
        {
            ctx.setSameDomainClr(true);
            sortDetails.disableLegendSort();
        }
        else if(clrOpr.isAggregate() || ((clrOpr.getClrType()==2)) || ctx.getSubGraphType().hashCode() == ST_BUTTERFLY)
            sortDetails.disableLegendSort();
        int aot = clrOpr.getAddOnType();
        if(clrOpr.isValDate() || aot == ABSDATECATEGORICAL || aot == NUMBER || !clrOpr.isString(ctx.getGraphType(), ctx.getAddOnTypeCode(clrIdx)))
        // Legend Custom  sort disabled for above cases
            sortDetails.setLegendCustSortAllowed(false);
    }

	protected int[] getClrTypes()
    {
        return ZAUtil.getClrTypes(ctx);
    }

    /**
     * Returns the context's chart query built during init and does not build anything here.
     */
    public Object getModel() throws Exception
    {
        return ctx.getChartQuery();
    }

    /**
     * Returns the hashCode of the SUBGRAPHTYPE value and wraps any lookup failure in a
     * RuntimeException.
     */
    protected int getSubGraphType()
    {
        try{
            return this.ipData.getFirstValue("ZAAnalysisView","SUBGRAPHTYPE").hashCode();
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns no details by default.
     */
    public JSONObject getUnidentifiedLocDet() throws Exception
    {
        return null;
    }
}
