package com.adventnet.zoho.db.nlp;

public class ZRRAZDMMeta {
}
