package com.adventnet.zoho.db.onpremise.server.exportutil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Runs an external command and waits for it a limited time.
 */
public class ProcessExecutor {

	/** Exit status of a command killed for running too long, as a shell reports a kill signal. */
	public static final int KILLED_STATUS = 137;

	/**
	 * The command's exit status, or 137 when it ran longer than timeoutSecs and was killed. Its
	 * output is discarded.
	 */
	public static int exec(String[] cmd, int timeoutSecs) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (!process.waitFor(timeoutSecs, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
			return KILLED_STATUS;
		}
		return process.exitValue();
	}
}
