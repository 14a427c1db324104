/*
 * Turns the first row of a table into pie or funnel data: each column becomes one slice, named
 * from the context's source column names. The constructor computes the raw values, formatted
 * values and share-of-total percentages, and for funnels the conversion percentages. It also
 * builds a legend of paints and stores it back into the chart context. The getters and tooltip
 * methods only read these parallel lists by slice index, and every list is filled once, in row
 * order, during construction. The transposed two-column model is kept for tooltips, range criteria
 * and text lookups.
 */
package com.adventnet.zoho.za.data;

import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.ZAConstants;
import com.adventnet.zoho.za.ZAQueryUtil;
import com.adventnet.zoho.za.ZAUIUtil;
import com.adventnet.zoho.za.ZAUtil;
import com.adventnet.zoho.za.propset.PropertyContext;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class MultiYPieDataAdapter implements ZAChartModel, ZAConstants {

    private List<Integer> categories = new ArrayList<Integer> ();
    private List values = new ArrayList();
    private List<String> formattedValues = new ArrayList<String> ();
    /**
     * Each slice's share of the absolute total, as strings. percentList holds what the data label
     * shows, which equals these shares unless funnel conversion is selected.
     */
    private List percent = new ArrayList();
    private List percentList = new ArrayList();

    private TableModel srcData = null;
    private ChartContext ctx = null;
    private Map legendModel = null;
    private int valIDX = -1;
    /**
     * Sum of the absolute values, with nulls counted as zero, so negative slices still add to the
     * whole.
     */
    private double total = 0;

    public MultiYPieDataAdapter(TableModel model, int catIDX, int valIDX, ChartContext ctx) throws Exception {
        this.ctx = ctx;
        ctx.resetClrCounter();
        this.valIDX = valIDX;
        legendModel = new TreeMap();

        List colNames = (List) ctx.getFromContext(SRC_COLNAMES);
        int cc = model.getColumnCount();
        // Transposes row 0 of the input: column i becomes row i holding (column name, value). No
        // other input row is read.
        Object[][] data = new Object[cc][2];
        for(int i=0;i<cc;i++){
            data[i][0] = colNames.get(i);
            // A non-numeric cell fails here with a ClassCastException.
            data[i][1] = (Number) model.getValueAt(0, i);
        }
        List<String> actColNames = new ArrayList();
        actColNames.add("Category");
        actColNames.add("Value");
        TableModel tmTranspose = new DefaultTableModel(data,actColNames.toArray());
        model = tmTranspose;
        srcData = tmTranspose;

        // From here on, valIDX is applied to the transposed model, whose column 0 holds the names
        // and column 1 the values.
        int rc = model.getRowCount();
        for (int i = 0; i < rc; i++) {
            Number num = (Number)model.getValueAt(i, valIDX);
            total += num != null ? Math.abs(num.doubleValue()) : 0;
        }
        PropertyContext propCtx = ctx.getPropContext();
        int dataLabel = propCtx.getDefaultItemLabelProp();

        // Conversion percentages are used only for funnels whose default item label setting is 1
        // or 3. Every other case gets 1, which falls to the share-of-total branch in
        // setPercentValue.
        int convType = ctx.getSubGraphType().hashCode() == ST_FUNNEL && (dataLabel == 1 || dataLabel == 3) ?
                        propCtx.getConversionType() : 1;
        for (int i = 0; i < rc; i++) {
            categories.add(new Integer(i));
            Object val = model.getValueAt(i, valIDX);
            values.add(val);
            this.formattedValues.add(ZAUIUtil.formatByType(val,ctx, i));
            setPercentValue(model, convType, i);
        }

        int length = categories.size();
        for (int i = 0; i < length; i++) {
            // Keys are GraphSeries built from the column name, the slice index and the context's
            // instance at that index. The TreeMap orders them by their natural ordering.
            Paint paint = ZAUIUtil.getLegendPaint(new ZAUtil.GraphSeries(colNames.get(i), i, ctx.getAllInstanceByIndex()[i]), ctx);
            legendModel.put(new ZAUtil.GraphSeries(colNames.get(i), i, ctx.getAllInstanceByIndex()[i]), paint);
        }
        ctx.addInContext(LEGEND_MODEL, legendModel);
    }

    private void setPercentValue(TableModel model, int convType, int i) {
        Number value = (Number)model.getValueAt(i, valIDX);
        // Example: values 30, -10, 60 give a total of 100 and percents 30.0, 10.0, 60.0. A null
        // value is stored as "0".
        String percentVal = value != null ? String.valueOf(Math.abs(value.doubleValue() / total * 100)) : "0";
        percent.add(percentVal);
        switch (convType) {
            // percent relative to the previous value
            case 2 :
                setPercentInList(model, value, i, i - 1);
                break;
            // percent relative to the first value
            case 3 :
                setPercentInList(model, value, i, 0);
                break;
            default:
                percentList.add(percentVal);
                break;
        }
    }

    /**
     * The first slice is the 100 percent base. A null comparison value yields an empty string, and
     * a null current value counts as zero. Example with values 200, 150, 75: relative to the
     * previous value gives 100, 75.0, 50.0, and relative to the first gives 100, 75.0, 37.5.
     */
    private void setPercentInList(TableModel model, Number value, int i, int compValIdx) {
        if (i == 0) {
            percentList.add("100");
        }
        else {
            Number compValue = (Number)model.getValueAt(compValIdx, valIDX);
            if (compValue == null) {
                percentList.add("");
            }
            else {
                double val = value == null ? 0 : value.doubleValue();
                percentList.add(String.valueOf(Math.abs(val / compValue.doubleValue() * 100)));
            }
        }
    }

    public Object getPercent(int item) {
        return this.percent.get(item);
    }

    @Override
    public Paint getNextPaint(int series) {
        List colNames = (List) ctx.getFromContext(SRC_COLNAMES);
        return (Paint) this.legendModel.get(new ZAUtil.GraphPoint(colNames.get(series), series));
    }

    @Override
    public String getHTMLToolTipvalue(List srcColNames, int x, int y) {
        int rowPos = x;
        int[] seriesIDX = ctx.getSeriesIDX();
        StringBuffer sbf = new StringBuffer();
        // Builds a comma-separated list: the slice value first, then each configured series column
        // of the same row, each pre-formatted. pval carries the percentList entry (share or
        // conversion) and aval carries the formatted value.
        sbf.append(ZAUtil.preFormatTooltipValue(srcData.getValueAt(x, valIDX), ctx, x));
        if(seriesIDX!=null && seriesIDX.length>0){
            int length = seriesIDX.length;
            for(int i =0;i<length;i++){
                sbf.append(","+ZAUtil.preFormatTooltipValue(srcData.getValueAt(rowPos, seriesIDX[i]), ctx, seriesIDX[i]));
            }
        }
        String formattedVal = this.formattedValues.get(x);
        return ZAUtil.formatTooltipText(sbf.toString(), false, rowPos) + "pval=\"" + percentList.get(x) +
               "\"aval=\"" + formattedVal +"\"";
    }
    private int[] allGroupColIDX = null;

    @Override
    public Object getRangeCriteria(int rowPos, int item) {

        // Grouped column indexes are fetched on the first call and cached for later calls.
        if (allGroupColIDX == null) {
            allGroupColIDX = ZAQueryUtil.getAllGroupedColIDX(ctx, true);
        }
        StringBuffer sbf = new StringBuffer();
        int j = allGroupColIDX.length;
        for (int i = 0; i < j; i++) {
            if (i != 0) {
                sbf.append(",");
            }
            Object val = srcData.getValueAt(rowPos, allGroupColIDX[i]);
            // Each criterion is the column index, a space, then the formatted cell value, with
            // nulls mapped through the context's null placeholder.
            sbf.append(allGroupColIDX[i] + " " + ZAUtil.formatCriteriaValue(val, ctx.getNullValueForData()));
        }
        return sbf.toString();
    }

    @Override
    public int[] getClrSet(int rowPos, int item) {
        // Each slice uses its own row position as its single colour index.
        return new int[]{rowPos};
    }
    @Override
    public boolean showMap(int x,int y){
        return true;
    }
    @Override
    public Object getTextValue(int idx, int x, int y) {
        return idx>-1?srcData.getValueAt(x, idx):null;
    }
    int[] urlIDX = null;
    @Override
    public int getActualSeries(int series) {
        return series;
    }

    @Override
    public int[] getURLIDX() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object getValueForURL(int series, int item, int idx) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List getKeys(){
        return this.categories;
    }

    public double getConversionValue() {
        // Ratio of the last slice to the first, as a percentage. It goes through getValue, so
        // nulls count as zero and signs are dropped; for example, a first value of 200 and a last
        // value of 50 give 25.0.
        double firstVal = getValue(categories.get(0)).doubleValue();
        double lastVal = getValue(categories.get(categories.size()-1)).doubleValue();
        return Math.abs(lastVal / firstVal * 100);
    }

    /**
     * Finds the slice by the position of its Integer key in categories. A null value returns 0,
     * and a negative value returns its absolute value.
     */
    public Number getValue(Comparable key) {
        Number numVal = (Number) values.get(categories.indexOf(key));
        if (numVal == null) {
            return new Double(0);
        }
        double douVal = numVal.doubleValue();
        return douVal < 0 ? new Double(douVal * (-1)) : numVal;
    }

    public List getPercentList() {
        return percentList;
    }

    public String getFormattedValue(int item) {
        return this.formattedValues.get(item);
    }

    public double getTotalValue() {
        return total;
    }
}
