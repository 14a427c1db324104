// Stand-in for the sign-in service's security rules: the limit on an uploaded file.
package com.adventnet.iam.security;

public class UploadFileRule {
  private final long maxSizeInKB;

  UploadFileRule(long maxSizeInKB) {
    this.maxSizeInKB = maxSizeInKB;
  }

  /** The largest file allowed, in KB; -1 for no limit. */
  public long getMaxSizeInKB() { return maxSizeInKB; }
}
