// Stand-in for the maker's encryption library.
package com.zoho.ear.payloadencryptagent;

public class EARKeyManager
{
}
