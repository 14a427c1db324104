// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

/** A sheet's cell notes. */
public class CommentCollection
{
	final List<Comment> comments = new ArrayList<>();

	/** Adds a note to the cell named (as "B3"); gives its index. */
	public int add(String cellName)
	{
		comments.add(new Comment(cellName));
		return comments.size() - 1;
	}

	public Comment get(int index)
	{
		return comments.get(index);
	}
}
