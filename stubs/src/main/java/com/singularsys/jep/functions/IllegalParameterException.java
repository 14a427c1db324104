// Stand-in for a commercial expression parser.
package com.singularsys.jep.functions;

import com.singularsys.jep.EvaluationException;

/** An operator or function given a value of a kind it does not take. */
public class IllegalParameterException extends EvaluationException
{
	public IllegalParameterException(String message)
	{
		super(message);
	}
}
