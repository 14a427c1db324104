/*
 * Table model that also reports, per cell, whether the value is overridden, whether its map is
 * shown, and its overridden point ranges and colour sets.
 */
package com.adventnet.zoho.za.data;

import java.util.Map;
import java.util.Set;

import javax.swing.table.TableModel;

public interface OverridenModel extends TableModel {

    public boolean isOverriden(int row, int col);

    public boolean showMap(int row, int col);

    public Map<Integer, Object[]> getOverridenPtRange(int row, int col);
    public Set getOverridenClrSet(int row, int col);
}
