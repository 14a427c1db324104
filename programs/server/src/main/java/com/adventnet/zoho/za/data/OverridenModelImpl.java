/*
 * Presents a reordered or filtered view of a base table. Each view row maps to a packed long in
 * indexPos whose low 32 bits name the base row and whose upper bits flag, per registered column,
 * an override or a disabled map. Alongside these flags it records, per base row, column and
 * series, the minimum and maximum x and y of overridden points, compared with the chart's
 * operation comparators, plus the set of colour values seen. setIndexes must be called before any
 * row lookup, row count or flag query, because indexPos starts null and the row count starts at
 * -1.
 */
package com.adventnet.zoho.za.data;

import com.adventnet.zoho.za.ChartContext;
import com.adventnet.zoho.za.operation.ZACompUtil;
import com.adventnet.zoho.za.operation.ZAOperation;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class OverridenModelImpl extends AbstractTableModel implements OverridenModel {

    Logger logger = Logger.getLogger(OverridenModelImpl.class.getName());
    long[] idxRetreiver = null;
    long[] showIdxRetreiver = null;
    public static final long TWO_POW_32 = (long) Math.pow(2, 32);
    public static final long TWO_POW_48_MINUS_ONE = (long) (Math.pow(2, 48) - 1);
    public static final long TWO_POW_48 = (long) Math.pow(2, 48);
    public static final long TPOW63_MINUS_TPOW32 = (long) (Math.pow(2, 63) - Math.pow(2, 32));

    // Each packed index keeps the row in its low 32 bits, override flags from bit 32 and map-disabled flags from bit 48.
    public OverridenModelImpl(TableModel tm, int[] over) {
        this.tm = tm;
        idxRetreiver = new long[tm.getColumnCount()];
        showIdxRetreiver = new long[tm.getColumnCount()];
        long overIDX = TWO_POW_32;
        long showIDX = TWO_POW_48;
        // Each listed column gets the next bit. For example, over = {3, 5} gives column 3 the
        // values 2^32 and 2^48 and column 5 the values 2^33 and 2^49. Unlisted columns stay 0 and
        // are never flagged.
        for (int i = 0; i < over.length; i++) {
            idxRetreiver[over[i]] = overIDX;
            showIdxRetreiver[over[i]] = showIDX;
            overIDX <<= 1;
            showIDX <<= 1;
        }
    }
    private Comparator xComparator = null;
    private Comparator[] yComparator = null;
    private HashMap<Integer, Map<Integer, Map<Integer, Object[]>>> overridenPtsRange = new HashMap();
    private HashMap<Integer, Map<Integer, HashSet>> overRiddenClrVals = new HashMap();
    int xIdx = -1;
    int yIdx = -1;

    public OverridenModelImpl(TableModel tm, ChartContext ctx, int[] over) {
        this(tm, over);
        // Comparators come from the operations at the context's X index and at each Y index. The Y
        // comparator array is indexed by series number, and each comparator is given the context's
        // null placeholder so that null cells can be compared.
        ZAOperation opInst = ctx.getZAOperation(ctx.getXIdx());
        xComparator = opInst.getComparator();
        ((ZACompUtil.ZAComparator)xComparator).setNullStrForComp(ctx.getNullValueForData());
        int[] yIdxs = ctx.getYIndexes();
        yComparator = new Comparator[yIdxs.length];
        int j = yIdxs.length;
        for (int i = 0; i < j; i++) {
            opInst = ctx.getZAOperation(yIdxs[i]);
            yComparator[i] = opInst.getComparator();
            ((ZACompUtil.ZAComparator)yComparator[i]).setNullStrForComp(ctx.getNullValueForData());
        }
    }

    /**
     * getRowCount returns this length, not indexPos.length.
     */
    public void setIndexes(long[] indexPos, int length) {
        this.indexPos = indexPos;
        this.length = length;
    }
    private TableModel tm = null;
    private long[] indexPos = null;
    private int length = -1;

    public long setOverRide(long l, int idx) {
        return l | idxRetreiver[idx];
    }

    public TableModel getBaseModel() {
        return tm;
    }

    /**
     * Moves a point's recorded range from oldIDX to newIDX. If oldIDX has no range, the old
     * position first seeds the new row; otherwise the new row shares the old row's map objects, so
     * later changes appear under both indexes. Example: a point moved from (5, 10) to (7, 3)
     * leaves an x range of 5..7 and a y range of 3..10 on series 0.
     */
    public void setOverRideRange(int oldIDX, int newIDX, int colIdx, Object oldXVal, Object oldYVal, Object newXVal, Object newYVal, Object clrVal) {
        Map<Integer, Map<Integer, Object[]>> ob = overridenPtsRange.get(new Integer(oldIDX));
        if(ob==null){
            setOverRideRange(newIDX, colIdx, oldXVal, oldYVal, new Integer(0), clrVal);
        }else if(oldIDX!=newIDX){
            overridenPtsRange.put(new Integer(newIDX), ob);
            overRiddenClrVals.put(new Integer(newIDX), overRiddenClrVals.get(oldIDX));
        }
        setOverRideRange(newIDX, colIdx, newXVal, newYVal, new Integer(0), clrVal);
    }

    /**
     * Maps for the row and column are created on first use. The colour set grows with every call,
     * and duplicates collapse.
     */
    public void setOverRideRange(int rowIdx, int colIdx, Object xVal, Object yVal, Integer series, Object clrVal) {
        Map<Integer, Map<Integer, Object[]>> colMap = overridenPtsRange.get(new Integer(rowIdx));
        if (colMap == null) {
            colMap = new HashMap();
            overridenPtsRange.put(rowIdx, colMap);
            overRiddenClrVals.put(rowIdx, new HashMap());
        }
        Map<Integer, Object[]> seriesMap = colMap.get(colIdx);
        if (seriesMap == null) {
            seriesMap = new HashMap();
            colMap.put(colIdx, seriesMap);
        }
        Map<Integer, HashSet> colClrMap = overRiddenClrVals.get(rowIdx);
        HashSet clrSet = colClrMap.get(colIdx);
        if (clrSet == null) {
            clrSet = new HashSet();
            colClrMap.put(colIdx, clrSet);
        }
        clrSet.add(clrVal);
        // range layout: series, min x, max x, min y, max y
        Object[] valList = seriesMap.get(series);
        // A first value sets both the minimum and the maximum, and later values only widen the
        // range; for example, (4, 8) followed by (2, 9) gives x 2..4 and y 8..9.
        if (valList == null) {
            valList = new Object[]{series,xVal,xVal,yVal,yVal};
            seriesMap.put(series, valList);
        } else {
            Comparator yComp = yComparator[series];
            if (xComparator.compare(xVal, valList[1]) < 0) {
                valList[1] = xVal;
            } else if (xComparator.compare(xVal, valList[2]) > 0) {
                valList[2] = xVal;
            }

            if (yComp.compare(yVal, valList[3]) < 0) {
                valList[3] = yVal;
            } else if (yComp.compare(yVal, valList[4]) > 0) {
                valList[4] = yVal;
            }
        }
    }

    /**
     * Formats a range as index=value pairs, or returns a marker when the range is absent.
     */
    private String printRange(Object[] val) {
        StringBuffer sbf = new StringBuffer();
        if (val != null) {
            int j = val.length;
            for (int i = 0; i < j; i++) {
                sbf.append(i + "=" + val[i] + " , ");
            }
        } else {
            sbf.append("RANGE IS NULL");
        }
        return sbf.toString();
    }

    /**
     * Records the range under the base row, then sets the column's override bit. For example, l =
     * 7 with column 3 registered at 2^32 returns 4294967303, and getIndex still yields 7.
     */
    public long setOverRide(long l, int colIdx, Object xVal, Object yVal, Object clrVal) {
        int idx = getIndex(l);
        setOverRideRange(idx, colIdx, xVal, yVal, new Integer(0), clrVal);
        return setOverRide(l, colIdx);
    }

    @Override
    public Map<Integer, Object[]> getOverridenPtRange(int row, int colIdx) {
        // The view row is translated through indexPos, because ranges are keyed by base row.
        int pos = getIndex(indexPos[row]);
        return overridenPtsRange.get(new Integer(pos)).get(colIdx);
    }

    @Override
    public Set getOverridenClrSet(int row, int colIdx) {
        int pos = getIndex(indexPos[row]);
        HashSet valList = overRiddenClrVals.get(new Integer(pos)).get(colIdx);
        return valList;
    }
    /**
     * Mask for the low 32 bits, which hold the base row index.
     */
    long idxAnd = (long) (Math.pow(2, 32) - 1);

    public int getIndex(long l) {
        return (int) (l & idxAnd);
    }

    public long disableMap(long l, int idx) {
        return l | showIdxRetreiver[idx];
    }

    public boolean isIDXOverRidden(long l, int idx) {
        // Columns past the end of the array, or not registered, count as not overridden.
        if (idx >= idxRetreiver.length || idxRetreiver[idx] == 0) {
            return false;
        }
        return (l & idxRetreiver[idx]) > 0;
    }

    @Override
    public boolean showMap(int row, int col) {
        long l = indexPos[row];
        // Out-of-range columns show the map. A registered column hides it only when its map bit is
        // set in the row's packed value, and an unregistered column's 0 entry never matches.
        if (col >= showIdxRetreiver.length || showIdxRetreiver[col] == -1) {
            return true;
        }
        return (l & showIdxRetreiver[col]) <= 0;
    }

    @Override
    public boolean isOverriden(int row, int col) {
        return isIDXOverRidden(indexPos[row], col);
    }

    @Override
    public int getColumnCount() {
        return tm.getColumnCount();
    }

    @Override
    public int getRowCount() {
        // Returns the length given to setIndexes, or -1 before that call.
        return length;
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Reads and writes go to the base row decoded from the view row's packed value.
        int pos = getIndex(indexPos[row]);
        return tm.getValueAt(pos, col);
    }

    @Override
    public String getColumnName(int index) {
        return tm.getColumnName(index);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        int pos = getIndex(indexPos[rowIndex]);
        tm.setValueAt(aValue, pos, columnIndex);
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        return tm.getColumnClass(columnIndex);
    }
}
