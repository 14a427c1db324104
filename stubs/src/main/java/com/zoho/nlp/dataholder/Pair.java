// Stand-in for the maker's natural-language query library.
package com.zoho.nlp.dataholder;

import java.util.Objects;

/** Two values held together; equal when both are. */
public class Pair<F, S>
{
	private final F first;
	private final S second;

	public Pair(F first, S second)
	{
		this.first = first;
		this.second = second;
	}

	public F getFirst()
	{
		return first;
	}

	public S getSecond()
	{
		return second;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Pair && Objects.equals(first, ((Pair<?, ?>) o).first) && Objects.equals(second, ((Pair<?, ?>) o).second);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(first, second);
	}
}
