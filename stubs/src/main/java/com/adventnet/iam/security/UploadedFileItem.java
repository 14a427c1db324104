// Stand-in for the sign-in service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.adventnet.iam.security;

public class UploadedFileItem {
  public UploadedFileItem() { }
  public String getFieldName() { throw new UnsupportedOperationException(); }
  public String getFileName() { throw new UnsupportedOperationException(); }
  public String getRequestContentType() { throw new UnsupportedOperationException(); }
  public java.io.File getUploadedFile() { throw new UnsupportedOperationException(); }
}
