// Stand-in for a headless browser export server.
package com.phantomjs.export.server;

public class ServerConfig
{
}
