// Stand-in for the maker's AI connector.
package com.zoho.platformai.ai.connector;

public class AIClientConnector
{
}
