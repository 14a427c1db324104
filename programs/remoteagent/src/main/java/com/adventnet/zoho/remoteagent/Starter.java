/*
 * Starts the agent using the config path from the first argument, or
 * ../conf/remoteagent.properties when no argument is given.
 */
package com.adventnet.zoho.remoteagent;

import java.io.File;

public class Starter
{
	public static void main(String args[])
	{
		String conf=null;
		try
		{
		 conf=args[0];
		}
		catch (Exception exp)
		{
			conf=".."+File.separator+"conf"+File.separator+"remoteagent.properties";
		}
		System.out.println("Reading conf from --->"+conf);
		RemoteAgent.initialize(conf);
		
		
	}
}
