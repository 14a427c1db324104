// Stand-in for the directory host that loads the platform's handlers: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.zohoone;

public class ZohoOneURI {
  public ZohoOneURI() { }
}
