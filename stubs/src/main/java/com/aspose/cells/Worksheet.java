// Stand-in for a commercial spreadsheet library.
package com.aspose.cells;

/** A sheet: its cells, notes and links. */
public class Worksheet
{
	final Cells cells = new Cells();
	final CommentCollection comments = new CommentCollection();
	final HyperlinkCollection hyperlinks = new HyperlinkCollection();
	boolean autoFit;

	public Cells getCells()
	{
		return cells;
	}

	public CommentCollection getComments()
	{
		return comments;
	}

	public HyperlinkCollection getHyperlinks()
	{
		return hyperlinks;
	}

	public void autoFitColumns()
	{
		autoFit = true;
	}
}
