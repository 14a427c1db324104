/*
 * Flattens a nested pivot tree into display rows of styled cells. generatePivotModel resets the
 * counters and starts constructFullSub at the root. For each node, constructFullSub emits an
 * optional compact header, the top summary row, the children through populateChildData, and the
 * bottom summary row. populateCurrentData lays out one row's label and value entries, then
 * getCompleteRowAsDataArray turns each entry into a cell through getDataArray and setToCell. The
 * rDisp and rId counters and the row limit are shared across the whole walk, and the walk writes
 * isGroupStart, isLastSection and isGroupEnd flags into the tree's label objects, which cell
 * rendering reads and partly removes.
 */
package com.adventnet.zoho.za.sheet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PivotDataBuilder {

    /**
     * Maximum number of display rows; zero or any negative value means no limit, because
     * isRowLimitExeeded only checks a positive limit.
     */
    private int rowLimit = -1;
    /**
     * Shared by all instances and filled once in the static block: for label columns (leftMap) and
     * value columns (rightMap) it maps the row kind sub, grand or data to a cell class.
     */
    private static JSONObject typeVsPosClassMap = new JSONObject();
    private static final String HIDE   = "hide";
    private static final String BOTTOM = "bottom";
    private static final String TOP    = "top";
    private static final String RIGHT  = "right";
    private static final String LEFT   = "left";
    private static final String NULLVALUE   = "-NA-";

    protected int groupLevel = 0;
    /**
     * rDisp counts every emitted row, including compact header, subtotal and grand total rows, and
     * is bumped before the row is emitted, so the first row carries 1; rId counts only plain data
     * rows.
     */
    private int rDisp      = 0;
    private int rId        = 0;
    /**
     * Stays HIDE when the constructor is told to hide subtotals.
     */
    private String subPos   = HIDE;
    private String grandPos = HIDE;
    private String rowGrandPos = HIDE;
    /**
     * Indexed by group level minus one; true lets that level show its subtotal row and, with
     * subtotals on top, changes which row of a group shows its label.
     */
    private ArrayList<Boolean> showHideSummaryConfig;
    private boolean forceHideColSubtotal = false;
    /**
     * One flag per output column; its size fixes totalColLength, and a flagged column keeps the dL
     * class on plain data rows.
     */
    private ArrayList<Boolean> isRowSubTotalChkArray;
    private int totalColLength = 0;
    protected boolean isCompact = false;
    /** Right-to-left layout; the export builders walk and place the cells mirrored. */
    protected boolean isRTL = false;
    private boolean repeatLabel = false;
    /**
     * Width of the row grand total section, used by isPadRight to find the column just before it.
     */
    private int validRowSubTotalValCount = 0;

    static{
        JSONObject leftMap = new JSONObject();
        leftMap.put("sub", "sL").put("grand", "tL").put("data", "dL");
        JSONObject rightMap = new JSONObject();
        rightMap.put("sub", "sR").put("grand", "tR").put("data", "dR");
        typeVsPosClassMap.put("leftMap", leftMap).put("rightMap", rightMap);
    }

    private JSONObject origData  = null;
    /** Rows collected by the default getCompleteRowAsDataArray. */
    private JSONArray outPutDataArray = null;

    /**
     * Leaves the row limit unset; generateDifferentModel sets it before building.
     */
    public PivotDataBuilder(JSONObject origData, int groupLevel, String subPos, String grandPos, String rowGrandPos, boolean isCompactPivot, ArrayList<Boolean> showHideSummaryConfig, boolean hideSubTotal, ArrayList<Boolean> isRowSubTotalChkArray, boolean repeatGroupLabel, int valLength, int valRowSubTotalCount){
        this.origData = origData;
        this.groupLevel = groupLevel;
        this.showHideSummaryConfig = showHideSummaryConfig;
        this.subPos = hideSubTotal ? this.subPos : subPos;
        this.grandPos = grandPos;
        this.rowGrandPos = rowGrandPos;
        this.isCompact = isCompactPivot;
        this.forceHideColSubtotal = hideSubTotal || this.forceHideColSubtotal;
        this.isRowSubTotalChkArray = isRowSubTotalChkArray;
        this.totalColLength = isRowSubTotalChkArray.size();
        this.repeatLabel = repeatGroupLabel;
        this.validRowSubTotalValCount = valRowSubTotalCount;
    }

    private void constructFullSub(JSONObject data, JSONArray outPutDataArray, JSONArray parentArray, boolean isInitial) throws Exception{
        constructFullSub(data, outPutDataArray, parentArray, isInitial, null, null);
    }

    /**
     * A node holds its values under v, its label under n and its children under 0, 1, 2 and so on.
     * Leaf nodes produce their own data row through whichever slot matches subPos, and through the
     * bottom slot when subtotals are hidden.
     */
    private void constructFullSub(JSONObject data, JSONArray outPutDataArray, JSONArray parentArray, boolean isInitial, final Integer parentIndex, final Boolean isGroupEnd) throws Exception{
        if(this.isRowLimitExeeded()) { return; }
        JSONArray values = data.optJSONArray("v");
        // Depth equals the number of labels collected so far: 0 at the root and groupLevel at a
        // leaf.
        int currentGroup = parentArray.length();
        boolean isLastGroup = this.groupLevel == currentGroup;
        // In compact layout a non-root node with children gets a header row holding only its label
        // plus totalColLength-1 placeholders, unless its subtotal is shown on top, where the
        // subtotal row carries the label instead. Example: with 5 columns the row is label, -NA-,
        // -NA-, -NA-, -NA-.
        if(this.isCompact && !data.isNull("0") && !isInitial && (this.subPos.equals(BOTTOM) || this.subPos.equals(HIDE) || (this.subPos.equals(TOP) && !this.showHideSummaryConfig.get(currentGroup - 1)))){
            JSONArray temp = new JSONArray();
            temp.put(parentArray.get(parentArray.length() - 1));
            for(int i=0; i<this.totalColLength-1; i++){
                temp.put("-NA-");
            }
            // The header counts as a display row but passes noRIdNeeded, so its row id entry stays
            // empty.
            this.rDisp++;
            this.getCompleteRowAsDataArray(temp, false, false, currentGroup, parentIndex != null ? parentIndex : -1, true, false);
        }
        // Top slot: the grand total when the root is initial and grandPos is top, or a subtotal or
        // leaf row when subPos is top; root and leaf levels skip the per-level config check.
        if((isInitial && this.grandPos.equals(TOP) || !isInitial && this.subPos.equals(TOP)) && (currentGroup <= 0 || currentGroup >= this.groupLevel || this.showHideSummaryConfig.get(currentGroup - 1))){
            JSONArray tempParentArray = null;
            // An initial root with a label of its own uses that label alone as the row's label
            // list.
            if(isInitial && !data.isNull("n")){
                tempParentArray = new JSONArray();
                tempParentArray.put(data.getJSONObject("n"));
            }
            else{
                tempParentArray = parentArray;
            }
            this.populateCurrentData(values, outPutDataArray, tempParentArray, isInitial, currentGroup, parentIndex, isGroupEnd != null ? isGroupEnd : false);
        }
        // rDisp-1 is the zero-based position of the last emitted row, normally this node's header
        // or top row, and is passed down so each child row's first cell can point back to it.
        this.populateChildData(data, outPutDataArray, parentArray, this.rDisp-1);
        // Bottom slot: leaf rows when subtotals are hidden, the grand total when grandPos is
        // bottom, or subtotal and leaf rows when subPos is bottom, with the same per-level check.
        if(((isLastGroup && this.subPos.equals(HIDE)) || ((isInitial && this.grandPos.equals(BOTTOM)) || (!isInitial && this.subPos.equals(BOTTOM) ))) && (currentGroup <= 0 || currentGroup >= this.groupLevel || this.showHideSummaryConfig.get(currentGroup - 1))){
            JSONArray tempParentArray = null;
            if(isInitial && !data.isNull("n")){
                tempParentArray = new JSONArray();
                tempParentArray.put(data.getJSONObject("n"));
            }
            else{
                tempParentArray = parentArray;
            }
            this.populateCurrentData(values, outPutDataArray, tempParentArray, isInitial, currentGroup, parentIndex, isGroupEnd != null ? isGroupEnd : false);
        }
    }

    /**
     * Visits children under keys 0, 1, 2 and so on until the first missing key, so numbering must
     * be contiguous; each child gets its own copy of the label path extended by its label, so
     * siblings never share a list.
     */
    private void populateChildData(JSONObject data, JSONArray outPutDataArray, JSONArray parentArray, final int parentIndex) throws Exception{
        int i = 0;
        JSONArray newParentArray = null;
        while(!data.isNull(Integer.toString(i))){
            if(this.isRowLimitExeeded()) { return; }
            JSONObject temp = data.getJSONObject(Integer.toString(i));
            // Outside compact layout the child's label is marked so that its first rendered row
            // shows the label; getDataArray clears the mark afterwards.
            if(!isCompact && !temp.isNull("n")){
                temp.getJSONObject("n").put("isGroupStart", true);
            }
            // While the last child is handled, this node's label is marked as being in its last
            // section, which populateCurrentData uses to spread group end marks upward.
            if(data.isNull(Integer.toString(i+1)) && !data.isNull("n")){
                data.getJSONObject("n").put("isLastSection", true);
            }
            newParentArray = new JSONArray();
            for(int j=0; j<parentArray.length(); j++){
                newParentArray.put(parentArray.get(j));
            }
            newParentArray.put(temp.get("n"));
            // i is advanced first, so the isGroupEnd argument is true only for the last child.
            i++;
            this.constructFullSub(temp, outPutDataArray, newParentArray, false, parentIndex, data.isNull(Integer.toString(i)));
        }
    }

    /**
     * Outside compact layout only the cells from the row's own label column onward are styled as
     * subtotal; with currentGroup 2, index 0 keeps data styling and index 1 onward is subtotal.
     */
    private boolean isSubTotalCell(boolean isSubTotal, int index, int currentGroup){
        if(isSubTotal && index >= currentGroup-1){
            return true;
        }
        return false;
    }

    /**
     * Outside compact layout, at a group end, for label columns except the last: a label flagged
     * isGroupEnd gets no line when subPos is bottom, the next level's subtotal is enabled and that
     * next column is not the row's own label column, or when subPos is none of hide, top or
     * bottom. An unflagged label gets a line only in the row's own label column.
     */
    private boolean isBottomLineNeeded(final int index, final int currentGroup, final boolean isGroupEnd, final JSONObject curObj){
        if(!this.isCompact && (isGroupEnd || (curObj != null && curObj.optBoolean("isGroupEnd"))) && index < this.groupLevel-1){
            if(curObj != null && curObj.optBoolean("isGroupEnd")){
                if(!this.subPos.equals(HIDE) && !this.subPos.equals(TOP) && (!this.subPos.equals(BOTTOM) || (index < this.groupLevel-1 && index + 1 != currentGroup-1 && this.showHideSummaryConfig.get(index + 1)))){
                    return false;
                }
                return true;
            }
            return index == currentGroup-1;
        }
        return isGroupEnd;
    }

    /**
     * Only grand total cells are padded: the right edge of the label area (column 0 in compact
     * layout), the last column, and the column just before the row grand total section. Example:
     * groupLevel 2, validRowSubTotalValCount 3 and 10 columns give column 4 for a left section and
     * column 6 for a right one.
     */
    private boolean isPadRight(int index, boolean isGrandTotal){
        if(!isGrandTotal){
            return false;
        }
        boolean isGroupRightEnd = this.isCompact ? index == 0 : index == this.groupLevel-1;
        boolean isLastRightEnd = index == (this.totalColLength - 1);
        boolean isRowGrandSumSeperator = false;
        if(!this.rowGrandPos.equals(HIDE)){
            if(this.rowGrandPos.equals(LEFT)){
                isRowGrandSumSeperator = index == (this.groupLevel + this.validRowSubTotalValCount - 1);
            }
            else{
                isRowGrandSumSeperator = index == (this.totalColLength - this.validRowSubTotalValCount - 1);
            }
        }
        return isGroupRightEnd || isLastRightEnd || isRowGrandSumSeperator;
    }

    /**
     * Outside compact layout and without repeated labels, label columns other than the last show
     * their label once per group on plain data rows: on the group's first row, or on its last row
     * when that level's subtotal is shown on top.
     */
    private boolean noNeedToDisplayValue(int index, boolean isSubTotal, boolean isGrandTotal, boolean isGroupStart, boolean isGroupEnd){
        if(!this.isCompact && !this.repeatLabel && index < this.groupLevel-1 && !isSubTotal && !isGrandTotal){
            if(this.subPos.equals(TOP) && this.showHideSummaryConfig.get(index)){
                return !isGroupEnd;
            }
            return !isGroupStart;
        }
        return false;
    }

    private void populateCurrentData(JSONArray values, JSONArray outputDataArray, JSONArray parentArray, boolean isInitial, int currentGroup, Integer parentIndex, boolean isGroupEnd) throws Exception{
        if(values == null || this.isRowLimitExeeded()) { return; }
        // A non-root row with fewer labels than groupLevel is a subtotal; the root row is a grand
        // total only when initial.
        boolean isSubTotal = !isInitial && this.groupLevel > parentArray.length();
        if(!isInitial && isSubTotal && this.subPos.equals(HIDE)){
            return;
        }
        if(!isSubTotal && !isInitial){
            this.rId++;
        }
        this.rDisp++;
        JSONArray parentArrayFinal = new JSONArray();
        // Compact layout has a single label column: the nearest label, or a placeholder for the
        // root.
        if(this.isCompact){
            parentArrayFinal.put(parentArray.length() > 0 ? parentArray.get(parentArray.length() - 1) : NULLVALUE);
        }
        else{
            for(int i=0; i<parentArray.length(); i++){
                parentArrayFinal.put(parentArray.get(i));
            }
            // Subtotal and grand total rows are padded with placeholders so their values start in
            // the same column as on data rows; groupLevel 3 with one label gives label, -NA-,
            // -NA-, then values.
            if(this.groupLevel - parentArray.length() > 0 && (isSubTotal || isInitial)){
                for(int i=0; i<this.groupLevel - parentArray.length();i++){
                    parentArrayFinal.put(NULLVALUE);
                }
            }
        }
        for(int i=0; i<values.length(); i++){
            parentArrayFinal.put(values.get(i));
        }
        // For a data row, label columns are walked from the second last toward the first, marking
        // each label in its last section as a group end and stopping at the first that is not.
        if(!isSubTotal && !isInitial){
            int j=this.groupLevel-2;
            while(j >= 0 && parentArrayFinal.get(j) != null && ((JSONObject)parentArrayFinal.get(j)).optBoolean("isLastSection")){
                ((JSONObject)parentArrayFinal.get(j)).put("isGroupEnd", true);
                j--;
            }
        }
        this.getCompleteRowAsDataArray(parentArrayFinal, isSubTotal, isInitial, currentGroup, parentIndex != null ? parentIndex : -1, false, isGroupEnd);
    }

    /**
     * Emits one display row. By default the row is added to the model; the export builders
     * override this to write the row out instead.
     */
    protected void getCompleteRowAsDataArray(JSONArray rowDataArray, boolean isSubTotal, boolean isGrandTotal, int currentGroup, int parentIndex, boolean noRIdNeeded, boolean isGroupEnd) throws Exception{
        // Each entry becomes a cell array, followed by the row id (empty for header, subtotal and
        // grand total rows) and the display row number; placeholder entries become cells with no
        // source object, and only the first cell gets parentIndex.
        JSONArray temp = new JSONArray();
        for(int i=0; i<rowDataArray.length(); i++){
            JSONArray cellArray = new JSONArray();
            this.getDataArray(cellArray, i, NULLVALUE.equals(rowDataArray.get(i)) ? null : rowDataArray.getJSONObject(i), isSubTotal, isGrandTotal, currentGroup, i == 0 ? parentIndex : -1, isGroupEnd);
            temp.put(cellArray);
        }
        temp.put(noRIdNeeded || isSubTotal || isGrandTotal ? "" : this.rId);
        temp.put(this.rDisp);
        this.outPutDataArray.put(temp);
    }

    protected void getDataArray(JSONArray cellArray, int index, JSONObject obj, boolean isSubTotal, boolean isGrandTotal, int currentGroup, int parentIndex, boolean isGroupEnd) throws Exception{
        isGroupEnd = isGrandTotal && this.grandPos.equals(TOP) ? true : isGroupEnd;//for grand total cell either group end is made true or first block of bottom line is removed by setting bottomLine class
        // Outside compact layout the row's subtotal flag is narrowed to this column; compact
        // layout applies it to every cell.
        isSubTotal = !this.isCompact ? this.isSubTotalCell(isSubTotal, index, currentGroup) : isSubTotal;
        // The first groupLevel columns, or only the first in compact layout, are label columns and
        // use leftMap. For example, a subtotal value cell gets sR and a grand total label cell
        // gets tL.
        JSONObject classTypeMap = this.typeVsPosClassMap.getJSONObject(index < (this.isCompact ? 1 : this.groupLevel) ? "leftMap" : "rightMap");
        String classId = this.isRowSubTotalChkArray.get(index) && !isSubTotal && !isGrandTotal ? "dL" : (String) classTypeMap.get(isGrandTotal ? "grand" : (isSubTotal ? "sub" : "data"));
        boolean isBottomLine = (isGrandTotal && this.grandPos.equals(TOP)) || this.isBottomLineNeeded(index, currentGroup, isGroupEnd, obj);
        String extraStyle = this.isPadRight(index, isGrandTotal) ? " padRight" : "";
        extraStyle += (isBottomLine && !isSubTotal)? " bottomLine" : "";
        String condStyle = obj != null && obj.has("sv") ? obj.get("sv").toString() : "";
        // A suppressed label passes its formatted value on as the hidden display value while the
        // shown text is empty; placeholder cells get -NA- as original value and empty text.
        boolean isDoNotDisplayValue = this.noNeedToDisplayValue(index, isSubTotal, isGrandTotal, obj != null && obj.optBoolean("isGroupStart"), obj != null && obj.optBoolean("isGroupEnd"));
        this.setToCell(cellArray, index, obj == null ? NULLVALUE : obj.optString("ov"), obj == null ? "" : isDoNotDisplayValue ? "" : obj.get("fv").toString(), classId, extraStyle, condStyle, isDoNotDisplayValue ? obj.get("fv") : null, isCompact ? currentGroup : null, parentIndex);
        // The label object is shared by every row of its group, so the start mark is cleared once
        // rendered to hide the label on later rows, and the end mark is cleared only after a
        // bottom line was drawn for it.
        if(obj != null && obj.optBoolean("isGroupStart")){
            obj.remove("isGroupStart");
        }
        if(obj != null && obj.optBoolean("isGroupEnd") && isBottomLine){
            obj.remove("isGroupEnd");
        }
    }

    /**
     * Receives one rendered cell. By default it is added to cellArray as: original value,
     * formatted value, class string (conditional style last), suppressed formatted value, group
     * level in compact layout, then parent index.
     */
    protected void setToCell(JSONArray cellArray, int index, String originalValue, String formattedValue, String classId, String extraStyle, String condStyle, Object hiddenDisplayValue, Integer currentGroup, int parentIndex) throws Exception{
        cellArray.put(originalValue);
        cellArray.put(formattedValue);
        cellArray.put(classId + extraStyle + (condStyle.isEmpty() ? "" : " " + condStyle));
        cellArray.put(hiddenDisplayValue);
        cellArray.put(currentGroup);
        cellArray.put(parentIndex);
    }

    /**
     * Available to subclasses; the display count is the number of rows emitted so far.
     */
    protected int getTotalColCount(){
        return this.totalColLength;
    }

    protected int getTotalDisplayRowCount(){
        return this.rDisp;
    }

    /**
     * Checked before each row and child is emitted, so output stops once the limit is reached
     * while the walk simply unwinds.
     */
    private boolean isRowLimitExeeded(){
        return this.rowLimit > 0 && this.rDisp >= this.rowLimit;
    }

    /**
     * Builds with neededRowCount as the row limit and returns the collected rows; checked
     * exceptions from the walk are rethrown unchecked.
     */
    public JSONArray generateDifferentModel(int neededRowCount){
        this.rowLimit = neededRowCount;
        try{
            this.generatePivotModel();
        }
        catch(Exception e){
            // The default row and cell handlers only fill JSON arrays.
            throw new IllegalStateException(e);
        }
        return this.outPutDataArray;
    }

    /**
     * Output and counters are reset first, so repeated builds never append to earlier results; the
     * root counts as the grand total row only when there is at least one group level.
     */
    protected void generatePivotModel() throws Exception{
        this.outPutDataArray = new JSONArray();
        this.rDisp = 0;
        this.rId = 0;
        this.constructFullSub(this.origData, this.outPutDataArray, new JSONArray(), this.groupLevel > 0);
    }
}
