package com.adventnet.zoho.za.sheet;

/**
 * A node of a pivot's tree of row groups (PivotComponent.pr); the component keeps its root, and no
 * caller reads anything of it yet.
 */
public class PivotNode
{
}
