// Stand-in for the pricing service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.creator.pricing;

public enum Limit {
  APPS, USERS;
  public Object getLimitName() { throw new UnsupportedOperationException(); }
}
