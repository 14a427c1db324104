package com.adventnet.zoho.db.onpremise.ha.filemerge;

import java.io.IOException;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * Reconciles a single file shipped by a different node in the cluster.
 *
 * <p>These files are legitimately different on every node: machine local node state, a node's own identity,
 * a port that only means something on this box. Overwriting them wholesale would throw those away. So instead
 * the version shipped by the primary is treated as the authoritative source for everything <em>except</em> the
 * node-unique parts, those are carried over from the copy already sitting on this node.
 *
 * <p>Implementations are pure file-to-file transformations - they read the two files and write the result, and
 * have <strong>no knowledge of transport, scheduling, or where the files came from</strong>. FileMergeTask
 * is the sole caller, pulling the source from the primary and handing it in beside this node's local copy.
 *
 * <p>The interface is generic over its context, {@code FileMerger<ServerXMLMergeContext>}, so the compiler rejects
 * a merger wired to the wrong context at build-time. Because that type parameter is erased at runtime,
 * {@link #parseContext(org.json.JSONObject)} lets each merger build its own context from the JSON config.
 *
 * @param <C> the concrete context this merger understands - {@link PropertiesMergeContext},
 *            {@link XMLMergeContext}, or a merger-specific context. Binary mergers use {@link MergeContext}.
 */
public interface FileMerger<C extends MergeContext>
{
	
	
	/**
	 * Merges the version shipped by the primary into this node's local copy.
	 *
	 * @param source the file pulled from the primary
	 * @param target this node's local copy of the same file, resolved against SERVER_HOME - the merge writes
	 *        its output here in place
	 * @param ctx context carrying the node-unique keys to preserve and any merger-specific options for this file
	 */
	void merge(Path source, Path target, C ctx) throws IOException;
	
	
	/**
	 * Parses this merger's context from the config entry that drives it, so the loader can hand a merger
	 * named in the config the context it expects in {@link #merge}.
	 *
	 * <p>Defaults to an empty context, which is what a merger that needs no options wants.
	 *
	 * @param json the definition's {@code context} object, or {@code null} when the definition has none
	 */
	default MergeContext parseContext(JSONObject json)
	{
		// A fresh empty context that ignores the JSON. A merger bound to a narrower context must
		// override this. Otherwise the task's raw call hands it this context and the call fails
		// with a ClassCastException.
		return new MergeContext() {};
	}
}
