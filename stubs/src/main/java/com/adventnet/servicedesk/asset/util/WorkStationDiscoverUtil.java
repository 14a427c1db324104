// Stand-in for the maker's service desk library.
package com.adventnet.servicedesk.asset.util;

public class WorkStationDiscoverUtil
{
}
