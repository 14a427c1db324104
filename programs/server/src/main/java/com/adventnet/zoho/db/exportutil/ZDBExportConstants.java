package com.adventnet.zoho.db.exportutil;

public interface ZDBExportConstants {
    public static final String ZRS_MAILSCH_THREADPOOL_NAME = "ZRS_MAILSCH_THREADPOOL_NAME";

    /** Font name to the font file used for it in PDF exports; the fonts lie in the server's fonts folder. */
    public static final java.util.Map<String, String> PDF_FONT_MAP = java.util.Collections.singletonMap("symbola", System.getProperty("server.home", ".") + java.io.File.separator + "fonts" + java.io.File.separator + "Symbola.ttf"); // No I18N

    /** Background colours of a pivot's cells in each theme, from the lightest to the darkest. */
    public static final String[] DEF_BG_CLR = {"#FFFFFF", "#F2F2F2", "#E0E0E0", "#C8C8C8"}; // No I18N
    public static final String[] ROSE_BG_CLR = {"#FFFFFF", "#FBEAEA", "#F4CCCC", "#E6A5A5"}; // No I18N
    public static final String[] BLUE_BG_CLR = {"#FFFFFF", "#EAF1FB", "#CCDDF4", "#A5C2E6"}; // No I18N
    public static final String[] GREEN_BG_CLR = {"#FFFFFF", "#EAF6EA", "#CCE9CC", "#A5D6A5"}; // No I18N
    /** Border colour of a pivot's cells in the themes default, Rose, Blue and Green. */
    public static final String[] PVT_BORDER_CLRS = {"#BFBFBF", "#D9A3A3", "#9DB7D9", "#9DCC9D"}; // No I18N

    /** Most cells an XLS export may hold. */
    public static final int XLS_SHEET_CELLCOUNT_LIMIT = Integer.getInteger("zdb.export.xls.cellcount.limit", 5000000); // No I18N

    /** Ends the HTML that is turned into a PDF: sets window.status once the page is drawn, for a renderer that waits for it. */
    public static final String PDF_EXPORT_INLINE_SCRIPT = "<script type=\"text/javascript\">window.onload = function() { window.status = \"ready\"; };</script>"; // No I18N

    /** A dashboard PDF on Linux needs wkhtmltopdf installed ({0} the product, {1} its support address). */
    public static final com.adventnet.zoho.db.common.ZDBErrorCode WKHTML_NOT_INSTALLED = new com.adventnet.zoho.db.common.ZDBErrorCode(8061, "WKHTML_NOT_INSTALLED", "zrpt.javaerr.export.wkhtml_not_installed", 500); // No I18N
    /** A trimmed build lacks the up-to-date headless browser add-on that PDF, image and HTML exports need. */
    public static final com.adventnet.zoho.db.common.ZDBErrorCode PHANTOM_UNAVAILABLE = new com.adventnet.zoho.db.common.ZDBErrorCode(8062, "PHANTOM_UNAVAILABLE", "zrpt.javaerr.export.phantom_unavailable", 500); // No I18N
    /** A trimmed build lacks the up-to-date wkhtmltopdf add-on that PDF exports need. */
    public static final com.adventnet.zoho.db.common.ZDBErrorCode WKHTML_UNAVAILABLE = new com.adventnet.zoho.db.common.ZDBErrorCode(8063, "WKHTML_UNAVAILABLE", "zrpt.javaerr.export.wkhtml_unavailable", 500); // No I18N
}
