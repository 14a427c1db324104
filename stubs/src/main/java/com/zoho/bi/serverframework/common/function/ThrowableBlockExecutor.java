// Stand-in for the maker's server framework.
package com.zoho.bi.serverframework.common.function;

/** A block of code that may throw. */
@FunctionalInterface
public interface ThrowableBlockExecutor
{
	void execute() throws Exception;
}
