package com.adventnet.zoho.db.onpremise.ha.filemerge;

/**
 * The context each merger receives: the format-specific options it does <em>not</em> already know, such as
 * the node-unique keys or attributes the primary's value is never allowed to overwrite.
 *
 * <p>Combined with {@link FileMerger}'s parseContext method, each merger builds the context it expects from
 * the file's definition, since the merger's type parameter is erased at runtime.
 *
 * <p>Binary files have no context, so those mergers are bound to this very interface.
 */
public interface MergeContext
{
}
