/*
 * Immutable, serializable record of one failed file replication: the file name, its error text,
 * the failure time as epoch milliseconds and the process exit code, built through the static
 * create factory.
 */
package com.adventnet.zoho.db.onpremise.ha;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(staticName = "create")
public class FileReplicationError implements Serializable
{
	private final String fileName;
	private final String errorMsg;
	private final long timestamp;
	private final int exitCode;
	
	@Override
	public String toString()
	{
		// Wraps the millisecond timestamp in a Date so the text shows a readable time in the JVM's
		// default zone instead of a raw number.
		return "FileReplicationError(fileName=%s, errorMsg=%s, time=%s, exitCode=%d)".formatted(fileName, errorMsg, new Date (timestamp), exitCode);
	}
}
