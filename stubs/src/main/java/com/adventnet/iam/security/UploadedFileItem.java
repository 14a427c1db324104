// Stand-in for the sign-in service: a file of a multipart request, as SecurityFilter parsed it.
package com.adventnet.iam.security;

public class UploadedFileItem {
  private String fieldName;
  private String fileName;
  private String contentType;
  private java.io.File file;
  public UploadedFileItem() { }
  public UploadedFileItem(String fieldName, String fileName, String contentType, java.io.File file) {
    this.fieldName = fieldName;
    this.fileName = fileName;
    this.contentType = contentType;
    this.file = file;
  }
  public String getFieldName() { return fieldName; }
  public String getFileName() { return fileName; }
  public String getRequestContentType() { return contentType; }
  public java.io.File getUploadedFile() { return file; }
}
