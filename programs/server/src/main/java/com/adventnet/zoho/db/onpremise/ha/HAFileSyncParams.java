/*
 * Pairs one relative path with a flag saying whether it names a file or a directory. The private
 * constructor means instances come only from the two factory methods, and both fields are final.
 */
package com.adventnet.zoho.db.onpremise.ha;

import java.nio.file.Path;

public class HAFileSyncParams
{
    private final Path relativePath;
    private final boolean isDirectory;

    private HAFileSyncParams(Path relativePath, boolean isDirectory)
    {
        this.relativePath = relativePath;
        this.isDirectory = isDirectory;
    }

    public static HAFileSyncParams createFileSyncParams(Path relativePath)
    {
        return new HAFileSyncParams(relativePath, false);
    }

    public static HAFileSyncParams createDirectorySyncParams(Path relativePath)
    {
        return new HAFileSyncParams(relativePath, true);
    }

    public String getRelativePath()
    {
        return relativePath.toString();
    }

    boolean isDirectory()
    {
        return isDirectory;
    }
}
