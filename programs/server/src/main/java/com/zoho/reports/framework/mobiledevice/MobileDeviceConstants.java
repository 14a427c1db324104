package com.zoho.reports.framework.mobiledevice;

/** The marks in a browser's User-Agent header that tell mobile devices. */
public interface MobileDeviceConstants
{
	String USER_AGENT = "User-Agent";
	String ANDROID = "Android";
	String IPHONE = "iPhone";
	String IPAD = "iPad";
	String IPOD = "iPod";
	/** Android phones name themselves "Mobile"; Android tablets do not. */
	String MOBILE = "Mobile";
	String[] OTHER_MOBILES = {"Windows Phone", "BlackBerry", "BB10", "Opera Mini", "IEMobile", "webOS"};
}
