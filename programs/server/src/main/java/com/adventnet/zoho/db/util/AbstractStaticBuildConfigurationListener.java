package com.adventnet.zoho.db.util;

public class AbstractStaticBuildConfigurationListener {
}
