package com.adventnet.zoho.db.platformai.core;

public interface PlatformAIFactoryUtil {
}
