package com.adventnet.zoho.db.onpremise.settings.addon.enums;

public enum KeyAction {
	IS_DOWNLOADED,
	IS_UPDATE_AVAILABLE,
	IS_UPTO_DATE // false till installed
}
