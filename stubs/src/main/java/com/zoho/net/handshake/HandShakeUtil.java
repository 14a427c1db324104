// Stand-in for the maker's shared libraries.
package com.zoho.net.handshake;

public class HandShakeUtil
{
}
