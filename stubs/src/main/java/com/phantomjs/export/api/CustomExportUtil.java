// Stand-in for a headless browser export server.
package com.phantomjs.export.api;

public class CustomExportUtil
{
}
