package com.adventnet.zoho.db.sqltable.locking;

public class MultiThreadDDLExecutor {
}
