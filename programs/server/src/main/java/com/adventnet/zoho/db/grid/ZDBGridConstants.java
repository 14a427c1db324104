package com.adventnet.zoho.db.grid;

public interface ZDBGridConstants {

    /** Theme properties of a view, also the request parameters of every theme; the typed arrays below line up with it by position. */
    String[] ZR_DEFAULT_THEME = {"zr_theme_name", "zr_theme_color"}; //No I18N

    /** A database's default theme for tables (TYPE 1). */
    String[] ZR_TABULAR_THEME = {"zr_tabular_theme_name", "zr_tabular_theme_color"}; //No I18N

    /** A database's default theme for pivot views (TYPE 3). */
    String[] ZR_PVT_THEME = {"zr_pvt_theme_name", "zr_pvt_theme_color"}; //No I18N

    /** A database's default theme for summary views (TYPE 4). */
    String[] ZR_SUM_THEME = {"zr_sum_theme_name", "zr_sum_theme_color"}; //No I18N
}
