package com.adventnet.zoho.db.onpremise.ha.filemerge;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Represents a single file merge definition parsed from the merge-config.json file.
 *
 * <p>Each definition identifies a file to reconcile with the primary's authoritative version ( pulled by
 * the FileMergeTask ), while preserving specific parts unique to this node.
 *
 * <p>The context set in the definition contains the options needed to customize the merger for that
 * file's format.
 */
@Getter @AllArgsConstructor
public class MergeDefinition
{
	
	
	/** Path of the file, relative to SERVER_HOME. */
	private final String relativePath;
	
	/** Merge format of the file. */
	private final MergeType mergeType;
	
	/** Format-specific options for the merger. */
	private final MergeContext context;
	
	/** The merger the FileMergeTask uses to merge the file. */
	private final FileMerger<?> merger;
}
