/*
 * Declares an empty public class with no fields or methods.
 */
package com.adventnet.zoho.platform.actions;

public class AppFilter
{
}
