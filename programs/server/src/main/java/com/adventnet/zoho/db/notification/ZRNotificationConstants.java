package com.adventnet.zoho.db.notification;

public interface ZRNotificationConstants {
}
