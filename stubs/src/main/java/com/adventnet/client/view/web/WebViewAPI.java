// Stand-in for the maker's client view framework.
package com.adventnet.client.view.web;

public class WebViewAPI
{
}
