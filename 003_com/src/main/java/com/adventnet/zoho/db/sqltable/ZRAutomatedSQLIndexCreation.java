package com.adventnet.zoho.db.sqltable;

public class ZRAutomatedSQLIndexCreation {
}
