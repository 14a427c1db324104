// Stand-in for the pricing service: its constants (the subscription modes that the platform names).
package com.zoho.zcpi.pricing.constants;

public class PricingConstants {
  public PricingConstants() { }
  public enum SubscriptionMode {
    CANCELLED;
  }
}
