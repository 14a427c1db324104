package com.adventnet.zoho.db.parser;

public class TokenMgrError extends Error {
}
