package com.adventnet.zoho.za.propset;

/**
 * The chart properties (ZAChartProperty rows, key and value) that tables and pivots read, as the
 * chart context sets them.
 */
public class PropertySet {
    /** Label of the subtotal columns of a pivot. */
    public String zr_pvt_sum_label = null;
    /** Label of the grand total of a pivot. */
    public String zr_pvt_grand_sum_label = null;
    public boolean zr_hide_row_id = false;
    /** One width for all columns; 0 for none. */
    public int zr_uni_col_width = 0;
    /** Repeat the label of a group on every row rather than once. */
    public boolean zr_show_grpLblRpt = false;
    /** The text of a missing value; null for the database's default. */
    public String zr_null_value = null;
    public boolean zr_wrap_colHead = false;
    /** The heading of the row headers of a compact pivot; empty for the default. */
    public String za_pvt_compact_label = "";
}
