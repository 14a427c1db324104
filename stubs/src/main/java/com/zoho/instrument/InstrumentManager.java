// Stand-in for the maker's instrumentation library.
package com.zoho.instrument;

public class InstrumentManager
{
}
