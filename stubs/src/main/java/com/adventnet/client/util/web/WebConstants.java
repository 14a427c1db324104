// Stand-in for the maker's client view framework.
package com.adventnet.client.util.web;

public interface WebConstants
{
}
