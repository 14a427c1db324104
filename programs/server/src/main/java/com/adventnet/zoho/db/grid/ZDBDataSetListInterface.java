package com.adventnet.zoho.db.grid;

public interface ZDBDataSetListInterface {
}
