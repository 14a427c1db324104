// Stand-in for the pricing service: the members the platform calls; one that is not run here throws UnsupportedOperationException.
package com.zoho.zcpi.pricing.constants;

public class PricingConstants {
  public PricingConstants() { }
  public enum SubscriptionMode {
    CANCELLED;
  }
}
