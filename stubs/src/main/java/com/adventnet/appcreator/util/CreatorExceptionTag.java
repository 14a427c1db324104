// Stand-in for the maker's app-builder engine: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.appcreator.util;

public enum CreatorExceptionTag {
  APP_EVALUATION_PERIOD_EXPIRATION_STATUS_UPDATION_ISSUE, IAMHANDLER_DELETE_USER_ISSUE, IAMHANDLER_HANDLE_USER_ISSUE, PRIVATE_APP_CLONE_ISSUE, APPLY_PATCH_ISSUE, APP_CLONE_ISSUE, DABBLEDB_MIGRATION_FAILURE;
}
