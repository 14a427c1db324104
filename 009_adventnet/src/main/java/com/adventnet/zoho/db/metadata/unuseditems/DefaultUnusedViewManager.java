package com.adventnet.zoho.db.metadata.unuseditems;

public class DefaultUnusedViewManager {
}
