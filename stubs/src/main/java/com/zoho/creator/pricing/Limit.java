// Stand-in for the pricing service: the limits of a plan, by name.
package com.zoho.creator.pricing;

public enum Limit {
  APPS, USERS;
  public Object getLimitName() { return name(); }
}
