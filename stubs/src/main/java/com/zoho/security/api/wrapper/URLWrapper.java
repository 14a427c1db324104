// Stand-in for the maker's security library.
package com.zoho.security.api.wrapper;

public class URLWrapper
{
}
