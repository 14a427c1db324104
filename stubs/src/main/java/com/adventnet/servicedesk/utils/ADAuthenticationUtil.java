// Stand-in for the maker's service desk library.
package com.adventnet.servicedesk.utils;

public class ADAuthenticationUtil
{
}
