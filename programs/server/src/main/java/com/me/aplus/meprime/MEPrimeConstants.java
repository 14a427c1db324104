/*
 * Holds the relative path of the MEPrime CAP banner image.
 */
package com.me.aplus.meprime;

public interface MEPrimeConstants
{
	public static final String MEPRIME_CAP_BANNER_IMG = "themes/common/images/meprime/MEPrimeCAPBanner.png";
}
