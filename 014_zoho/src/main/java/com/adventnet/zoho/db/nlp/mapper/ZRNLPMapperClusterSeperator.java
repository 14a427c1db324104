package com.adventnet.zoho.db.nlp.mapper;

public class ZRNLPMapperClusterSeperator {
}
