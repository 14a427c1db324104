// Stand-in for the sign-in service's security rules: the limit on a file uploaded under a field name.
package com.adventnet.iam.security;

public class UploadFileRule {
  private final String fieldName;
  private final long maxSizeInKB;

  UploadFileRule(String fieldName, long maxSizeInKB) {
    this.fieldName = fieldName;
    this.maxSizeInKB = maxSizeInKB;
  }

  public String getFieldName() { return fieldName; }
  /** The largest file allowed, in KB; -1 for no limit. */
  public long getMaxSizeInKB() { return maxSizeInKB; }
}
