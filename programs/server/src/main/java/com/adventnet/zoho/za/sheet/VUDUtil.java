/*
 * Declares an empty public class with no fields or methods.
 */
package com.adventnet.zoho.za.sheet;

public class VUDUtil 
{
}
