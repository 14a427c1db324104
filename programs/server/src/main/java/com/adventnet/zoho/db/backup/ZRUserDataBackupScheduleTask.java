package com.adventnet.zoho.db.backup;

public class ZRUserDataBackupScheduleTask {
}
