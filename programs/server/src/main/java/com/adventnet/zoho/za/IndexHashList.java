package com.adventnet.zoho.za;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A list that finds the position of an element through a hash index, so that indexOf and contains
 * take constant time. The index is rebuilt after any change other than an append.
 */
public class IndexHashList<E> extends ArrayList<E>
{
	private final Map<Object, Integer> index = new HashMap<Object, Integer>();
	private int indexedModCount = 0;

	@Override
	public boolean add(E element)
	{
		boolean inSync = indexedModCount == modCount;
		super.add(element);
		if (inSync)
		{
			if (!index.containsKey(element))
			{
				index.put(element, size() - 1);
			}
			indexedModCount = modCount;
		}
		return true;
	}

	private void syncIndex()
	{
		if (indexedModCount != modCount)
		{
			index.clear();
			for (int i = size() - 1; i >= 0; i--)
			{
				index.put(get(i), i);
			}
			indexedModCount = modCount;
		}
	}

	@Override
	public int indexOf(Object element)
	{
		syncIndex();
		Integer pos = index.get(element);
		return pos == null ? -1 : pos;
	}

	@Override
	public boolean contains(Object element)
	{
		return indexOf(element) >= 0;
	}
}
