package com.adventnet.zoho.za.rel;

import com.adventnet.zoho.db.common.ZDBErrorCode;

/**
 * Errors of views over related tables and of formulas that span tables.
 */
public interface ZRRelationConstants
{
	/** A view over related tables that the database's limits on such views do not allow. */
	public static final ZDBErrorCode ZR_ZOHO_LIMIT_NOT_SUPPORTED = new ZDBErrorCode(7951, "ZR_ZOHO_LIMIT_NOT_SUPPORTED", "zrpt.javaerr.rel.zoho_limit_not_supported", 400);
	/** A formula refers to {0} and {1}, which are not related. */
	public static final ZDBErrorCode ZR_FORMULA_UNREL_ERROR = new ZDBErrorCode(7952, "ZR_FORMULA_UNREL_ERROR", "zrpt.javaerr.rel.formula_unrelated_tables", 400);
	/** A formula of {1} cannot refer to {0}, which {1} does not look up. */
	public static final ZDBErrorCode ZR_FORMULA_CANNOT_ASSC_ERROR = new ZDBErrorCode(7953, "ZR_FORMULA_CANNOT_ASSC_ERROR", "zrpt.javaerr.rel.formula_cannot_associate", 400);
	/** A formula cannot refer to {0}, a table that looks up the formula's own. */
	public static final ZDBErrorCode ZR_FORMULA_ASSC_CHILD_ERROR = new ZDBErrorCode(7954, "ZR_FORMULA_ASSC_CHILD_ERROR", "zrpt.javaerr.rel.formula_child_table", 400);
	/** The formula used in {0} can no longer be tied to the view's tables. */
	public static final ZDBErrorCode ZR_FORMULA_EDIT_CANNOT_ASSC_ERROR = new ZDBErrorCode(7955, "ZR_FORMULA_EDIT_CANNOT_ASSC_ERROR", "zrpt.javaerr.rel.formula_edit_cannot_associate", 400);
}
