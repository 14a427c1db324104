package com.adventnet.zoho.db.sqltable.testqt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The query tables' comparison report, on a server in development mode, compares a table's two exported files on this machine. */
public class TestCodeTest
{
	@BeforeClass
	public static void developmentMode()
	{
		System.setProperty("development.mode", "true");
	}

	/** Files that differ are reported so and kept; equal files are reported equal and deleted. */
	@Test
	public void comparesTheTwoExportedFiles() throws Exception
	{
		File dir = Files.createTempDirectory("qtcompare").toFile();
		File current = new File(dir, "current.tsv"), same = new File(dir, "same.tsv"), other = new File(dir, "other.tsv");
		Files.writeString(current.toPath(), "East\t10\n");
		Files.writeString(same.toPath(), "East\t10\n");
		Files.writeString(other.toPath(), "West\t20\n");
		assertFalse(TestCode.compareFilesInDBSer(current.getPath(), other.getPath(), null));
		assertTrue(current.exists() && other.exists());
		assertTrue(TestCode.compareFilesInDBSer(current.getPath(), same.getPath(), null));
		assertFalse(current.exists() || same.exists());
	}
}
