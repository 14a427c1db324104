package com.adventnet.zoho.db.onpremise.ha.filemerge;

import com.adventnet.zoho.db.onpremise.fileshare.OPNetworkSyncInfo;
import com.adventnet.zoho.db.onpremise.fileshare.SyncType;
import com.adventnet.zoho.db.onpremise.ha.fileshare.HAFileTransfer;
import com.zoho.framework.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

/**
 * Reconciles configuration files, which are legitimately different on every node and so must never be overwritten
 * wholesale, with the primary's authoritative values, while keeping each file's node specific parts as they are.
 *
 * <p>For each file declared in {@value #MERGE_CONFIG_FILE} ( what to merge and how ), the primary's current copy is
 * pulled into a staging area and {@link FileMerger#merge merged} into this node's local copy. The files are pulled
 * <em>from the primary</em> rather than this node's own last sync, because its own copies are by definition its own
 * values - pulling from the primary is what lets a value actually change.
 */
public class FileMergeTask
{
	
	
	private static final Logger LOGGER = Logger.getLogger(FileMergeTask.class.getName());
	
	/** Merge definitions, kept out of source as a JSON config read at runtime. */
	public static final String MERGE_CONFIG_FILE = "conf/HA/merge-config.json";
	
	/** Scratch directory for the pulled copy of the primary's files, wiped between runs. */
	public static final String MERGE_STAGING_DIR = "ha_temp_file_staging";
	
	
	/**
	 * Runs one merge cycle. A missing config skips the whole cycle without creating or touching
	 * the staging directory.
	 */
	public void run()
	{
		Path configPath = Path.of(FileUtils.SERVER_HOME, MERGE_CONFIG_FILE);
		Path stagingDir = Path.of(FileUtils.SERVER_HOME, MERGE_STAGING_DIR);
		
		if(!Files.exists(configPath))
		{
			LOGGER.log(Level.FINE, "[HA] Merge config not found at {0}, skipping merge task", configPath);
			return;
		}
		
		int merged = 0;
		int unchanged = 0;
		// Counts one failure per file that failed. A failure outside the per-file handling, such
		// as an unreadable config or a merger that cannot be created, counts as a single failure.
		int failed = 0; //no-check
		
		try
		{
			// Fresh staging per run - whatever the previous run brought from the primary is stale.
			Files.createDirectories(stagingDir);
			
			List<MergeDefinition> definitions = MergeConfigLoader.load(configPath);
			HAFileTransfer stagingTransfer = HAFileTransfer.withPaths(stagingDir, null);
			
			for(MergeDefinition def : definitions)
			{
				Outcome outcome = runMergeForDefinition(def, stagingTransfer, stagingDir);
				if(outcome == Outcome.MERGED)
				{
					merged ++;
				}
				else if(outcome == Outcome.UNCHANGED)
				{
					unchanged ++;
				}
				else
				{
					failed ++;
				}
			}
		}
		catch (Exception ex)
		{
			failed ++; //no-check
			LOGGER.log(Level.WARNING, "[HA] File merge task failed before any file could be merged", ex);
		}
		finally
		{
			// Staging is removed even when the cycle fails. Each run therefore starts with an
			// empty directory, and createDirectories above never meets leftovers.
			cleanupStaging(stagingDir);
		}
		
		LOGGER.log(Level.INFO, "[HA] File merge cycle done :: {0} merged, {1} unchanged, {2} failed",
				new Object[]{merged, unchanged, failed});
	}
	
	
	/**
	 * The result of merging one declared file, tallied for the cycle's log line.
	 */
	private enum Outcome
	{
		/** Pulled from the primary and merged into this node's copy. */
		MERGED,
		/** The local file is missing, or the primary's copy already matches it. */
		UNCHANGED,
		/** The primary's copy could not be pulled, or the merge itself failed. */
		FAILED
	}
	
	
	/*
	 * One declared file : pull the primary's current copy into the staging area, then overwrite
	 * the local copy with the merged result, which resolves the primary's authoritative values
	 * against the node-unique parts the local file already carries.
	 */
	private Outcome runMergeForDefinition(MergeDefinition def, HAFileTransfer stagingTransfer, Path stagingDir)
	{
		Path relativePath = Path.of(def.getRelativePath());
		Path localFile = Path.of(FileUtils.SERVER_HOME).resolve(relativePath);
		Path stagedFile = stagingDir.resolve(relativePath);
		
		// A file missing on this node is never created from the primary's copy. It is tallied as
		// unchanged.
		if(!Files.exists(localFile))
		{
			LOGGER.log(Level.FINE, "[HA] Local file does not exist, skipping merge :: {0}", relativePath);
			return Outcome.UNCHANGED;
		}
		
		try
		{
			// The staged path mirrors relativePath under the staging directory, e.g.
			// conf/server.properties lands at ha_temp_file_staging/conf/server.properties.
			Files.createDirectories(stagedFile.getParent());
			
			// Pull the PRIMARY's current version - not this node's own last sync, which for these
			// files is by design carrying this node's own values rather than the primary's.
			stagingTransfer.transfer(OPNetworkSyncInfo.ofFile(relativePath), SyncType.PULL);
			LOGGER.log(Level.FINE, "[HA] Pulled {0} from the primary into staging", relativePath);
			
			// The pull is judged by whether the staged file exists, not only by whether transfer
			// threw.
			if(!Files.exists(stagedFile))
			{
				// Nothing to merge - this node's own copy stays as it is.
				LOGGER.log(Level.WARNING, "[HA] {0} could not be pulled from the primary, skipping its merge", relativePath);
				return Outcome.FAILED;
			}
			
			// Checksum before/after rather than comparing the staged copy to it : what wins a key is decided
			// by the merger, so a staged/local difference is not by itself a reason to write.
			long checksumBeforeMerge = checksum(localFile);
			
			// Raw type, so the definition's context can be handed to its merger whatever its type parameter.
			FileMerger merger = def.getMerger();
			// The merger rewrites localFile in place. A merger that declines leaves it byte for
			// byte as it was, and it is then tallied as UNCHANGED rather than FAILED.
			merger.merge(stagedFile, localFile, def.getContext());
			
			// A CRC collision would only mislabel the tally as unchanged. The merged content is
			// already on disk either way.
			if(checksum(localFile) == checksumBeforeMerge)
			{
				LOGGER.log(Level.FINE, "[HA] {0} is already in sync with the primary, left untouched", relativePath);
				return Outcome.UNCHANGED;
			}
			
			LOGGER.log(Level.INFO, "[HA] Merged the primary's {0} into this node's copy ( merge type :: {1} )",
					new Object[]{relativePath, def.getMergeType()});
			return Outcome.MERGED;
		}
		catch (Exception ex)
		{
			// Any exception stays confined to this one file, including a ClassCastException from a
			// merger handed the wrong context type. The remaining definitions still run.
			LOGGER.log(Level.WARNING, "[HA] Merge failed for " + relativePath, ex);
			return Outcome.FAILED;
		}
	}
	
	
	/*
	 * Cheap change detector - this only needs to tell whether merging moved the file at all,
	 * not identify or prove anything about it.
	 */
	private static long checksum(Path file) throws IOException
	{
		// Reads in 8 KiB chunks, so a large file is never held in memory whole.
		CRC32 crc = new CRC32();
		byte[] buffer = new byte[8192];
		try (InputStream stream = Files.newInputStream(file))
		{
			int read;
			while ((read = stream.read(buffer)) != -1)
			{
				crc.update(buffer, 0, read);
			}
		}
		return crc.getValue();
	}
	
	
	/*
	 * Deletes the staging directory with every pulled file in it.
	 */
	private void cleanupStaging(Path stagingDir)
	{
		try
		{
			if(Files.exists(stagingDir))
			{
				org.apache.commons.io.FileUtils.deleteDirectory(stagingDir.toFile());
			}
		}
		catch (IOException ex)
		{
			LOGGER.log(Level.WARNING, "[HA] Failed to cleanup the merge staging dir :: " + stagingDir, ex);
		}
	}
}
