// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.zacustomconnector.connectorbuilder;

public class ZAConnectorBuilder
{
}
