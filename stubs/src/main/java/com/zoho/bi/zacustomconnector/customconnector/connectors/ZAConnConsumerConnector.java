// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.zacustomconnector.customconnector.connectors;

public class ZAConnConsumerConnector
{
}
