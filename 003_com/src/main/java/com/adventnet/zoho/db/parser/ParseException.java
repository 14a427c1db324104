package com.adventnet.zoho.db.parser;

public class ParseException extends Exception {
}
