package com.adventnet.zoho.za;

/**
 * The query of a selected-column input's metadata (ZASelColIP.qc); the input keeps it, and no
 * caller reads anything of it yet.
 */
public class ZAMetaQuery
{
}
