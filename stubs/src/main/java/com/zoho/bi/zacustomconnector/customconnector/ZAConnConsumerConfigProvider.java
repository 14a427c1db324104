// Stand-in for the maker's analytics back-end libraries.
package com.zoho.bi.zacustomconnector.customconnector;

public class ZAConnConsumerConfigProvider
{
}
