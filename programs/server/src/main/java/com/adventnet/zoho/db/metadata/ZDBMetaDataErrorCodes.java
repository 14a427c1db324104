package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBErrorCode;
public interface ZDBMetaDataErrorCodes {
    public static final ZDBErrorCode ZR_FORMULA_NOT_ALLOWED = new ZDBErrorCode(2600, "ZR_FORMULA_NOT_ALLOWED", "zrpt.javaerr.metadata.zr_formula_not_allowed", 400);

    public static final ZDBErrorCode WORKSPACE_NOT_BELONGS_TO_ORG = new ZDBErrorCode(2601, "WORKSPACE_NOT_BELONGS_TO_ORG", "zrpt.javaerr.metadata.workspace_not_belongs_to_org", 400);

    public static final ZDBErrorCode VIEW_NOT_PRESENT1 = new ZDBErrorCode(2602, "VIEW_NOT_PRESENT1", "zrpt.javaerr.metadata.view_not_present1", 404);

    public static final ZDBErrorCode VIEW_NOT_PRESENT = new ZDBErrorCode(2603, "VIEW_NOT_PRESENT", "zrpt.javaerr.metadata.view_not_present", 404);

    public static final ZDBErrorCode USER_PK_REMOVE_AS_MANDATORY = new ZDBErrorCode(2604, "USER_PK_REMOVE_AS_MANDATORY", "zrpt.javaerr.metadata.user_pk_remove_as_mandatory", 400);

    public static final ZDBErrorCode USER_PK_DEFAULT_VALUE_ADDITION = new ZDBErrorCode(2605, "USER_PK_DEFAULT_VALUE_ADDITION", "zrpt.javaerr.metadata.user_pk_default_value_addition", 400);

    public static final ZDBErrorCode USER_NOT_PRESENT = new ZDBErrorCode(2606, "USER_NOT_PRESENT", "zrpt.javaerr.metadata.user_not_present", 404);

    public static final ZDBErrorCode USERINFO_INFO_MISMATCH = new ZDBErrorCode(2607, "USERINFO_INFO_MISMATCH", "zrpt.javaerr.metadata.userinfo_info_mismatch", 400);

    public static final ZDBErrorCode THOUSAND_DECIMAL_SEPARATOR_SAME = new ZDBErrorCode(2608, "THOUSAND_DECIMAL_SEPARATOR_SAME", "zrpt.javaerr.metadata.thousand_decimal_separator_same", 400);

    public static final ZDBErrorCode TABLE_ASSOCIATED_FORMULA_NOT_ALLOWED_IN_TABULERVIEW = new ZDBErrorCode(2609, "TABLE_ASSOCIATED_FORMULA_NOT_ALLOWED_IN_TABULERVIEW", "zrpt.javaerr.metadata.table_associated_formula_not_allowed_in_tabulerview", 400);

    public static final ZDBErrorCode SYSTEM_TABLE_RENAME = new ZDBErrorCode(2610, "SYSTEM_TABLE_RENAME", "zrpt.javaerr.metadata.system_table_rename", 400);

    public static final ZDBErrorCode SYSTEM_TABLE_REMOVAL = new ZDBErrorCode(2611, "SYSTEM_TABLE_REMOVAL", "zrpt.javaerr.metadata.system_table_removal", 400);

    public static final ZDBErrorCode SYSTEM_TABLE_MODIFICATION = new ZDBErrorCode(2612, "SYSTEM_TABLE_MODIFICATION", "zrpt.javaerr.metadata.system_table_modification", 400);

    public static final ZDBErrorCode SYSTEM_TABLE_DATA_MOD = new ZDBErrorCode(2613, "SYSTEM_TABLE_DATA_MOD", "zrpt.javaerr.metadata.system_table_data_mod", 400);

    public static final ZDBErrorCode SUDO_FORMULA_ALREADY_PERSIST = new ZDBErrorCode(2614, "SUDO_FORMULA_ALREADY_PERSIST", "zrpt.javaerr.metadata.sudo_formula_already_persist", 400);

    public static final ZDBErrorCode SUDO_FORMULA_ALONG_WITH_OTHERS = new ZDBErrorCode(2615, "SUDO_FORMULA_ALONG_WITH_OTHERS", "zrpt.javaerr.metadata.sudo_formula_along_with_others", 400);

    public static final ZDBErrorCode SNAPSHOT_TABLE_RENAME = new ZDBErrorCode(2616, "SNAPSHOT_TABLE_RENAME", "zrpt.javaerr.metadata.snapshot_table_rename", 400);

    public static final ZDBErrorCode SNAPSHOT_TABLE_REMOVAL = new ZDBErrorCode(2617, "SNAPSHOT_TABLE_REMOVAL", "zrpt.javaerr.metadata.snapshot_table_removal", 400);

    public static final ZDBErrorCode SNAPSHOT_TABLE_MODIFICATION = new ZDBErrorCode(2618, "SNAPSHOT_TABLE_MODIFICATION", "zrpt.javaerr.metadata.snapshot_table_modification", 400);

    public static final ZDBErrorCode SNAPSHOT_TABLE_DATAMOD = new ZDBErrorCode(2619, "SNAPSHOT_TABLE_DATAMOD", "zrpt.javaerr.metadata.snapshot_table_datamod", 400);

    public static final ZDBErrorCode SLIDESHOW_NOVIEWS_AVAILABLE = new ZDBErrorCode(2620, "SLIDESHOW_NOVIEWS_AVAILABLE", "zrpt.javaerr.metadata.slideshow_noviews_available", 400);

    public static final ZDBErrorCode SLIDESHOW_NOT_AVAILABLE = new ZDBErrorCode(2621, "SLIDESHOW_NOT_AVAILABLE", "zrpt.javaerr.metadata.slideshow_not_available", 400);

    public static final ZDBErrorCode SCHEMA_NULL_VALUES = new ZDBErrorCode(2622, "SCHEMA_NULL_VALUES", "zrpt.javaerr.metadata.schema_null_values", 400);

    public static final ZDBErrorCode SCHEMA_NULL_ENCOUNTERED = new ZDBErrorCode(2623, "SCHEMA_NULL_ENCOUNTERED", "zrpt.javaerr.metadata.schema_null_encountered", 400);

    public static final ZDBErrorCode SCHEMA_DEFAULTVALUE_MISSING = new ZDBErrorCode(2624, "SCHEMA_DEFAULTVALUE_MISSING", "zrpt.javaerr.metadata.schema_defaultvalue_missing", 400);

    public static final ZDBErrorCode SCHEMA_ACTION_CANCELLED = new ZDBErrorCode(2625, "SCHEMA_ACTION_CANCELLED", "zrpt.javaerr.metadata.schema_action_cancelled", 400);

    public static final ZDBErrorCode SCHEDULE_PAUSED_OR_STOPPED_WHILE_RUNNING = new ZDBErrorCode(2626, "SCHEDULE_PAUSED_OR_STOPPED_WHILE_RUNNING", "zrpt.javaerr.metadata.schedule_paused_or_stopped_while_running", 400);

    public static final ZDBErrorCode SCHEDULE_DETAILS_NOT_FOUND = new ZDBErrorCode(2627, "SCHEDULE_DETAILS_NOT_FOUND", "zrpt.javaerr.metadata.schedule_details_not_found", 404);

    public static final ZDBErrorCode SCHDEULES_ALREADY_IN_QUEUE = new ZDBErrorCode(2628, "SCHDEULES_ALREADY_IN_QUEUE", "zrpt.javaerr.metadata.schdeules_already_in_queue", 400);

    public static final ZDBErrorCode SAME_TABLE_ANOTHER_PROCESS_RUN_TRY_AFTER_SOME_TIME = new ZDBErrorCode(2629, "SAME_TABLE_ANOTHER_PROCESS_RUN_TRY_AFTER_SOME_TIME", "zrpt.javaerr.metadata.same_table_another_process_run_try_after_some_time", 400);

    public static final ZDBErrorCode REQUIRED_JSON_VALUE_NOT_FOUND = new ZDBErrorCode(2630, "REQUIRED_JSON_VALUE_NOT_FOUND", "zrpt.javaerr.metadata.required_json_value_not_found", 404);

    public static final ZDBErrorCode POSTGRES_NOT_NULL_CONSTRAINT_VIOLATION = new ZDBErrorCode(2631, "POSTGRES_NOT_NULL_CONSTRAINT_VIOLATION", "zrpt.javaerr.metadata.postgres_not_null_constraint_violation", 400);

    public static final ZDBErrorCode POSTGRES_BIGINT_OUT_OF_RANGE = new ZDBErrorCode(2632, "POSTGRES_BIGINT_OUT_OF_RANGE", "zrpt.javaerr.metadata.postgres_bigint_out_of_range", 400);

    public static final ZDBErrorCode OPT_DATATYPE_NOT_COMPATIBLE = new ZDBErrorCode(2633, "OPT_DATATYPE_NOT_COMPATIBLE", "zrpt.javaerr.metadata.opt_datatype_not_compatible", 400);

    public static final ZDBErrorCode OBJECT_NOT_PRESENT = new ZDBErrorCode(2634, "OBJECT_NOT_PRESENT", "zrpt.javaerr.metadata.object_not_present", 404);

    public static final ZDBErrorCode NO_SUCH_LOOKUP_DEFINED = new ZDBErrorCode(2635, "NO_SUCH_LOOKUP_DEFINED", "zrpt.javaerr.metadata.no_such_lookup_defined", 400);

    public static final ZDBErrorCode NOT_NULL_CONSTRAINT_VIOLATION_USER_PK_COLUMN = new ZDBErrorCode(2636, "NOT_NULL_CONSTRAINT_VIOLATION_USER_PK_COLUMN", "zrpt.javaerr.metadata.not_null_constraint_violation_user_pk_column", 400);

    public static final ZDBErrorCode NLP_ZERO_QUERY_OUTPUT = new ZDBErrorCode(2710, "NLP_ZERO_QUERY_OUTPUT", "zrpt.javaerr.metadata.nlp_zero_query_output", 400);

    public static final ZDBErrorCode LOOKUP_REFFERED_COLUMN_ON_THE_FLY_FORLULA_ERROR = new ZDBErrorCode(2637, "LOOKUP_REFFERED_COLUMN_ON_THE_FLY_FORLULA_ERROR", "zrpt.javaerr.metadata.lookup_reffered_column_on_the_fly_forlula_error", 500);

    public static final ZDBErrorCode LOOKUP_ON_LOOKUP = new ZDBErrorCode(2638, "LOOKUP_ON_LOOKUP", "zrpt.javaerr.metadata.lookup_on_lookup", 400);

    public static final ZDBErrorCode LOOKUP_ON_DATE_COLUMN = new ZDBErrorCode(2639, "LOOKUP_ON_DATE_COLUMN", "zrpt.javaerr.metadata.lookup_on_date_column", 400);

    public static final ZDBErrorCode LOOKUP_INVOLVED_IN_VIEWS = new ZDBErrorCode(2640, "LOOKUP_INVOLVED_IN_VIEWS", "zrpt.javaerr.metadata.lookup_involved_in_views", 400);

    public static final ZDBErrorCode LOGICAL_LOOKUP_TOPHYSICALLOOKUP_CHANGE_NOTALLOWED = new ZDBErrorCode(2641, "LOGICAL_LOOKUP_TOPHYSICALLOOKUP_CHANGE_NOTALLOWED", "zrpt.javaerr.metadata.logical_lookup_tophysicallookup_change_notallowed", 400);

    public static final ZDBErrorCode LOGICAL_LOOKUPONLY_ALLOWED_FOR_QT = new ZDBErrorCode(2642, "LOGICAL_LOOKUPONLY_ALLOWED_FOR_QT", "zrpt.javaerr.metadata.logical_lookuponly_allowed_for_qt", 400);

    public static final ZDBErrorCode LAST_COLUMN_DELETE = new ZDBErrorCode(2643, "LAST_COLUMN_DELETE", "zrpt.javaerr.metadata.last_column_delete", 400);

    public static final ZDBErrorCode LAST_BATCH_NOT_RECEIVED = new ZDBErrorCode(2644, "LAST_BATCH_NOT_RECEIVED", "zrpt.javaerr.metadata.last_batch_not_received", 400);

    public static final ZDBErrorCode INVALID_INTERVAL_VALUE = new ZDBErrorCode(2645, "INVALID_INTERVAL_VALUE", "zrpt.javaerr.metadata.invalid_interval_value", 400);

    public static final ZDBErrorCode INCORRECT_AUTONUMBER_DEFINITION = new ZDBErrorCode(2646, "INCORRECT_AUTONUMBER_DEFINITION", "zrpt.javaerr.metadata.incorrect_autonumber_definition", 400);

    public static final ZDBErrorCode INCOMPATIBLE_LOOKUP_ON_DATATYPE_CONVERSION = new ZDBErrorCode(2647, "INCOMPATIBLE_LOOKUP_ON_DATATYPE_CONVERSION", "zrpt.javaerr.metadata.incompatible_lookup_on_datatype_conversion", 400);

    public static final ZDBErrorCode INCOMPATIBLE_DATATYPE_ON_LOOKUP_SYS_TBL = new ZDBErrorCode(2648, "INCOMPATIBLE_DATATYPE_ON_LOOKUP_SYS_TBL", "zrpt.javaerr.metadata.incompatible_datatype_on_lookup_sys_tbl", 400);

    public static final ZDBErrorCode INCOMPATIBLE_DATATYPE_ON_LOOKUP = new ZDBErrorCode(2649, "INCOMPATIBLE_DATATYPE_ON_LOOKUP", "zrpt.javaerr.metadata.incompatible_datatype_on_lookup", 400);

    public static final ZDBErrorCode IMPORT_FK_CONSTRAINT_WARNING = new ZDBErrorCode(2650, "IMPORT_FK_CONSTRAINT_WARNING", "zrpt.javaerr.metadata.import_fk_constraint_warning", 400);

    public static final ZDBErrorCode GROUP_NAME_ALREADY_EXIST = new ZDBErrorCode(2651, "GROUP_NAME_ALREADY_EXIST", "zrpt.javaerr.metadata.group_name_already_exist", 400);

    public static final ZDBErrorCode GROUPNAME_CANNOT_BE_EMPTY = new ZDBErrorCode(2652, "GROUPNAME_CANNOT_BE_EMPTY", "zrpt.javaerr.metadata.groupname_cannot_be_empty", 400);

    public static final ZDBErrorCode FOLDER_NOT_PRESENT = new ZDBErrorCode(2653, "FOLDER_NOT_PRESENT", "zrpt.javaerr.metadata.folder_not_present", 404);

    public static final ZDBErrorCode DYNAMIC_LOOKUP = new ZDBErrorCode(2654, "DYNAMIC_LOOKUP", "zrpt.javaerr.metadata.dynamic_lookup", 400);

    public static final ZDBErrorCode DUPLICATE_ENTRY_FOR_USER_PK_COLUMN = new ZDBErrorCode(2655, "DUPLICATE_ENTRY_FOR_USER_PK_COLUMN", "zrpt.javaerr.metadata.duplicate_entry_for_user_pk_column", 400);

    public static final ZDBErrorCode DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN = new ZDBErrorCode(2656, "DUPLICATE_ENTRY_FOR_AUTO_NUMBER_COLUMN", "zrpt.javaerr.metadata.duplicate_entry_for_auto_number_column", 400);

    public static final ZDBErrorCode DTCHANGE_EDIT_FORMULA = new ZDBErrorCode(2657, "DTCHANGE_EDIT_FORMULA", "zrpt.javaerr.metadata.dtchange_edit_formula", 400);

    public static final ZDBErrorCode DERIVED_FIELD_SWISSQL_PARSE_EXCEPTION = new ZDBErrorCode(2658, "DERIVED_FIELD_SWISSQL_PARSE_EXCEPTION", "zrpt.javaerr.metadata.derived_field_swissql_parse_exception", 500);

    public static final ZDBErrorCode DERIVED_FIELD_STR_TO_DATE_INVALID_FORMAT = new ZDBErrorCode(2659, "DERIVED_FIELD_STR_TO_DATE_INVALID_FORMAT", "zrpt.javaerr.metadata.derived_field_str_to_date_invalid_format", 400);

    public static final ZDBErrorCode DERIVED_FIELD_ONTHEFLY_DATATYPE_CHANGE_INVALID = new ZDBErrorCode(2660, "DERIVED_FIELD_ONTHEFLY_DATATYPE_CHANGE_INVALID", "zrpt.javaerr.metadata.derived_field_onthefly_datatype_change_invalid", 400);

    public static final ZDBErrorCode DERIVED_FIELD_NON_AGG_ONLY = new ZDBErrorCode(2661, "DERIVED_FIELD_NON_AGG_ONLY", "zrpt.javaerr.metadata.derived_field_non_agg_only", 400);

    public static final ZDBErrorCode DERIVED_FIELD_INVALID_FORMULA_NON_AGG_COL_USED = new ZDBErrorCode(2662, "DERIVED_FIELD_INVALID_FORMULA_NON_AGG_COL_USED", "zrpt.javaerr.metadata.derived_field_invalid_formula_non_agg_col_used", 400);

    public static final ZDBErrorCode DERIVED_FIELD_INVALID_FORMULA_LOOKUP = new ZDBErrorCode(2663, "DERIVED_FIELD_INVALID_FORMULA_LOOKUP", "zrpt.javaerr.metadata.derived_field_invalid_formula_lookup", 400);

    public static final ZDBErrorCode DERIVED_FIELD_INVALID_FORMULA_AUTO_NUMBER = new ZDBErrorCode(2664, "DERIVED_FIELD_INVALID_FORMULA_AUTO_NUMBER", "zrpt.javaerr.metadata.derived_field_invalid_formula_auto_number", 400);

    public static final ZDBErrorCode DERIVED_FIELD_INVALID_FORMULA_AGGREGATE_OR_STAT = new ZDBErrorCode(2665, "DERIVED_FIELD_INVALID_FORMULA_AGGREGATE_OR_STAT", "zrpt.javaerr.metadata.derived_field_invalid_formula_aggregate_or_stat", 400);

    public static final ZDBErrorCode DERIVED_FIELD_INVALID_FORMULA = new ZDBErrorCode(2711, "DERIVED_FIELD_INVALID_FORMULA", "zrpt.javaerr.metadata.derived_field_invalid_formula", 400);

    public static final ZDBErrorCode DERIVED_FIELD_FORMULA_PARSE_ERROR = new ZDBErrorCode(2666, "DERIVED_FIELD_FORMULA_PARSE_ERROR", "zrpt.javaerr.metadata.derived_field_formula_parse_error", 500);

    public static final ZDBErrorCode DERIVED_FIELD_DATATYPE_MISSMATCH = new ZDBErrorCode(2667, "DERIVED_FIELD_DATATYPE_MISSMATCH", "zrpt.javaerr.metadata.derived_field_datatype_missmatch", 400);

    public static final ZDBErrorCode DERIVED_FIELD_AGG_ONLY = new ZDBErrorCode(2668, "DERIVED_FIELD_AGG_ONLY", "zrpt.javaerr.metadata.derived_field_agg_only", 400);

    public static final ZDBErrorCode DEPENDENT_SYSTEM_TABLE_REMOVAL = new ZDBErrorCode(2669, "DEPENDENT_SYSTEM_TABLE_REMOVAL", "zrpt.javaerr.metadata.dependent_system_table_removal", 400);

    public static final ZDBErrorCode DEFAULT_ENTRY_FOR_AUTO_NUMBER_COLUMN = new ZDBErrorCode(2670, "DEFAULT_ENTRY_FOR_AUTO_NUMBER_COLUMN", "zrpt.javaerr.metadata.default_entry_for_auto_number_column", 400);

    public static final ZDBErrorCode DB_NOT_PRESENT = new ZDBErrorCode(2671, "DB_NOT_PRESENT", "zrpt.javaerr.metadata.db_not_present", 404);

    public static final ZDBErrorCode DBOBJECT_NAME_DUPLICATED = new ZDBErrorCode(2672, "DBOBJECT_NAME_DUPLICATED", "zrpt.javaerr.metadata.dbobject_name_duplicated", 400);

    public static final ZDBErrorCode DATATYPE_NOT_COMPATIBLE_TO_AUTONUMBER = new ZDBErrorCode(2673, "DATATYPE_NOT_COMPATIBLE_TO_AUTONUMBER", "zrpt.javaerr.metadata.datatype_not_compatible_to_autonumber", 400);

    public static final ZDBErrorCode DATATYPE_NOT_COMPATIBLE = new ZDBErrorCode(2674, "DATATYPE_NOT_COMPATIBLE", "zrpt.javaerr.metadata.datatype_not_compatible", 400);

    public static final ZDBErrorCode CYCLIC_RELATION = new ZDBErrorCode(2675, "CYCLIC_RELATION", "zrpt.javaerr.metadata.cyclic_relation", 400);

    public static final ZDBErrorCode COLUMN_PRESENT_IN_FILTER_CRITERIA = new ZDBErrorCode(2676, "COLUMN_PRESENT_IN_FILTER_CRITERIA", "zrpt.javaerr.metadata.column_present_in_filter_criteria", 400);

    public static final ZDBErrorCode COLUMN_NOT_PRESENT = new ZDBErrorCode(2677, "COLUMN_NOT_PRESENT", "zrpt.javaerr.metadata.column_not_present", 404);

    public static final ZDBErrorCode COLUMN_DETAILS_FETCH_NOT_ALLOWED = new ZDBErrorCode(2678, "COLUMN_DETAILS_FETCH_NOT_ALLOWED", "zrpt.javaerr.metadata.column_details_fetch_not_allowed", 400);

    public static final ZDBErrorCode COLUMNNAME_EXCEEDS = new ZDBErrorCode(2679, "COLUMNNAME_EXCEEDS", "zrpt.javaerr.metadata.columnname_exceeds", 400);

    public static final ZDBErrorCode CANNOT_APPLY_SECTIONAL_GROUP_TO_SUMMARIZED_COL = new ZDBErrorCode(2680, "CANNOT_APPLY_SECTIONAL_GROUP_TO_SUMMARIZED_COL", "zrpt.javaerr.metadata.cannot_apply_sectional_group_to_summarized_col", 400);

    public static final ZDBErrorCode ANOTHER_IMPORT_IN_PROGRESS = new ZDBErrorCode(2681, "ANOTHER_IMPORT_IN_PROGRESS", "zrpt.javaerr.metadata.another_import_in_progress", 400);

    public static final ZDBErrorCode ALERT_MESSAGE = new ZDBErrorCode(2682, "ALERT_MESSAGE", "zrpt.javaerr.metadata.alert_message", 400);

    public static final ZDBErrorCode ALREADY_LOOKUP = new ZDBErrorCode(2683, "ALREADY_LOOKUP", "zrpt.javaerr.metadata.already_lookup", 400);

    public static final ZDBErrorCode CANNOT_PERFORM_ON_SUBFOLDERS = new ZDBErrorCode(2684, "CANNOT_PERFORM_ON_SUBFOLDERS", "zrpt.javaerr.metadata.cannot_perform_on_subfolders", 400);

    public static final ZDBErrorCode CHILD_FORMULA_COLUMN_VALIDATION_FAILURE = new ZDBErrorCode(2685, "CHILD_FORMULA_COLUMN_VALIDATION_FAILURE", "zrpt.javaerr.metadata.child_formula_column_validation_failure", 500);

    public static final ZDBErrorCode COLUMN_USED = new ZDBErrorCode(2686, "COLUMN_USED", "zrpt.javaerr.metadata.column_used", 400);

    public static final ZDBErrorCode CUSTOM_FORMULA_CANNOT_EDIT_INVLOVES_CHILD = new ZDBErrorCode(2687, "CUSTOM_FORMULA_CANNOT_EDIT_INVLOVES_CHILD", "zrpt.javaerr.metadata.custom_formula_cannot_edit_invloves_child", 400);

    public static final ZDBErrorCode DEFAULT_FOLDERS_CANNOT_BE_DELETED = new ZDBErrorCode(2688, "DEFAULT_FOLDERS_CANNOT_BE_DELETED", "zrpt.javaerr.metadata.default_folders_cannot_be_deleted", 400);

    public static final ZDBErrorCode DEPENDENT_VIEW_DELETE_NOTALLOWED = new ZDBErrorCode(2689, "DEPENDENT_VIEW_DELETE_NOTALLOWED", "zrpt.javaerr.metadata.dependent_view_delete_notallowed", 400);

    public static final ZDBErrorCode DERIVED_FIELD_AGG_NOT_SUP_IN_TABULAR_VIEW = new ZDBErrorCode(2690, "DERIVED_FIELD_AGG_NOT_SUP_IN_TABULAR_VIEW", "zrpt.javaerr.metadata.derived_field_agg_not_sup_in_tabular_view", 400);

    public static final ZDBErrorCode DERIVED_FIELD_AGG_ONLY_IN_QT = new ZDBErrorCode(2691, "DERIVED_FIELD_AGG_ONLY_IN_QT", "zrpt.javaerr.metadata.derived_field_agg_only_in_qt", 400);

    public static final ZDBErrorCode DERIVED_FIELD_CONVERT_NOT_SUPP = new ZDBErrorCode(2692, "DERIVED_FIELD_CONVERT_NOT_SUPP", "zrpt.javaerr.metadata.derived_field_convert_not_supp", 400);

    public static final ZDBErrorCode DERIVED_FIELD_CONVERT_TO_DATE_ERROR = new ZDBErrorCode(2693, "DERIVED_FIELD_CONVERT_TO_DATE_ERROR", "zrpt.javaerr.metadata.derived_field_convert_to_date_error", 500);

    public static final ZDBErrorCode DERIVED_FIELD_INVALID_FORMULA_UNKNOWN_COLUMN = new ZDBErrorCode(2694, "DERIVED_FIELD_INVALID_FORMULA_UNKNOWN_COLUMN", "zrpt.javaerr.metadata.derived_field_invalid_formula_unknown_column", 400);

    public static final ZDBErrorCode DERIVED_FIELD_INVALID_FORMULA_UNKNOWN_VARIABLE = new ZDBErrorCode(2695, "DERIVED_FIELD_INVALID_FORMULA_UNKNOWN_VARIABLE", "zrpt.javaerr.metadata.derived_field_invalid_formula_unknown_variable", 400);

    public static final ZDBErrorCode DESIGN_VIEW_NOT_A_SUITABLE_PK = new ZDBErrorCode(2696, "DESIGN_VIEW_NOT_A_SUITABLE_PK", "zrpt.javaerr.metadata.design_view_not_a_suitable_pk", 400);

    public static final ZDBErrorCode DESIGN_VIEW_PK_ALREADY_EXISTS = new ZDBErrorCode(2697, "DESIGN_VIEW_PK_ALREADY_EXISTS", "zrpt.javaerr.metadata.design_view_pk_already_exists", 400);

    public static final ZDBErrorCode DRILLDOWN_CHANGEDATATYPE_NOTALLOWED = new ZDBErrorCode(2698, "DRILLDOWN_CHANGEDATATYPE_NOTALLOWED", "zrpt.javaerr.metadata.drilldown_changedatatype_notallowed", 400);

    public static final ZDBErrorCode EXISTING_FORMULA_WITH_CIRCULAR_DEPENDENCY = new ZDBErrorCode(2699, "EXISTING_FORMULA_WITH_CIRCULAR_DEPENDENCY", "zrpt.javaerr.metadata.existing_formula_with_circular_dependency", 400);

    public static final ZDBErrorCode FOLDER_NAME_DUPLICATED = new ZDBErrorCode(2700, "FOLDER_NAME_DUPLICATED", "zrpt.javaerr.metadata.folder_name_duplicated", 400);

    public static final ZDBErrorCode FORMULA_INVOLVES_CIRCULAR_DEPENDENCY = new ZDBErrorCode(2701, "FORMULA_INVOLVES_CIRCULAR_DEPENDENCY", "zrpt.javaerr.metadata.formula_involves_circular_dependency", 400);

    public static final ZDBErrorCode FORMULA_USED = new ZDBErrorCode(2702, "FORMULA_USED", "zrpt.javaerr.metadata.formula_used", 400);

    public static final ZDBErrorCode NO_FORMULA_COLUMNS = new ZDBErrorCode(2703, "NO_FORMULA_COLUMNS", "zrpt.javaerr.metadata.no_formula_columns", 400);

    public static final ZDBErrorCode NO_SUCH_FOLDER_IN_DB = new ZDBErrorCode(2704, "NO_SUCH_FOLDER_IN_DB", "zrpt.javaerr.metadata.no_such_folder_in_db", 400);

    public static final ZDBErrorCode SYSTEM_DB_DELETE = new ZDBErrorCode(2705, "SYSTEM_DB_DELETE", "zrpt.javaerr.metadata.system_db_delete", 400);

    public static final ZDBErrorCode USER_PK_CANNOT_CREATE_UPON_FORMULA_COL = new ZDBErrorCode(2706, "USER_PK_CANNOT_CREATE_UPON_FORMULA_COL", "zrpt.javaerr.metadata.user_pk_cannot_create_upon_formula_col", 400);

    public static final ZDBErrorCode USER_PK_CANNOT_CREATE_UPON_MULTILINE_COL = new ZDBErrorCode(2707, "USER_PK_CANNOT_CREATE_UPON_MULTILINE_COL", "zrpt.javaerr.metadata.user_pk_cannot_create_upon_multiline_col", 400);

    public static final ZDBErrorCode DB_CREATEDBY_INTEGRATION = new ZDBErrorCode(2708, "DB_CREATEDBY_INTEGRATION", "zrpt.javaerr.metadata.db_createdby_integration", 400);

    public static final ZDBErrorCode SLIDENAME_ALREADY_EXISTS = new ZDBErrorCode(2709, "SLIDENAME_ALREADY_EXISTS", "zrpt.javaerr.metadata.slidename_already_exists", 400);

    public static final ZDBErrorCode DBNAME_EMPTY = new ZDBErrorCode(2712, "DBNAME_EMPTY", "zrpt.javaerr.metadata.dbname_empty", 400);

    public static final ZDBErrorCode DBNAME_TOO_LONG = new ZDBErrorCode(2713, "DBNAME_TOO_LONG", "zrpt.javaerr.metadata.dbname_too_long", 400);

    public static final ZDBErrorCode DBNAME_DUPLICATED = new ZDBErrorCode(2714, "DBNAME_DUPLICATED", "zrpt.javaerr.metadata.dbname_duplicated", 400);

    public static final ZDBErrorCode COLUMN_NAME_DUPLICATED = new ZDBErrorCode(2715, "COLUMN_NAME_DUPLICATED", "zrpt.javaerr.metadata.column_name_duplicated", 400);

    public static final ZDBErrorCode COLUMN_NAME_EMPTY = new ZDBErrorCode(2716, "COLUMN_NAME_EMPTY", "zrpt.javaerr.metadata.column_name_empty", 400);

    public static final ZDBErrorCode COLUMN_NAME_TOO_LONG = new ZDBErrorCode(2717, "COLUMN_NAME_TOO_LONG", "zrpt.javaerr.metadata.column_name_too_long", 400);

    public static final ZDBErrorCode TABLE_NAME_EMPTY = new ZDBErrorCode(2718, "TABLE_NAME_EMPTY", "zrpt.javaerr.metadata.table_name_empty", 400);
}
