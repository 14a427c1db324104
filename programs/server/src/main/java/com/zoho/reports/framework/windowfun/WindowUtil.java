package com.zoho.reports.framework.windowfun;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/** Arithmetic of window functions done in the number type of the column's values. */
public class WindowUtil
{
	/** Casts a number to one number type. */
	public interface ArithmeticOpPerformer
	{
		Number cast(Number value);
	}

	/** The performer of each number type that query results hold, by its class. */
	public static final Map<Class<?>, ArithmeticOpPerformer> dataTypeMap = new HashMap<Class<?>, ArithmeticOpPerformer>();

	static
	{
		dataTypeMap.put(Integer.class, value -> value == null ? null : Integer.valueOf(value.intValue()));
		dataTypeMap.put(Long.class, value -> value == null ? null : Long.valueOf(value.longValue()));
		dataTypeMap.put(Short.class, value -> value == null ? null : Short.valueOf(value.shortValue()));
		dataTypeMap.put(Byte.class, value -> value == null ? null : Byte.valueOf(value.byteValue()));
		dataTypeMap.put(Float.class, value -> value == null ? null : Float.valueOf(value.floatValue()));
		dataTypeMap.put(Double.class, value -> value == null ? null : Double.valueOf(value.doubleValue()));
		dataTypeMap.put(BigInteger.class, value -> value == null ? null : BigInteger.valueOf(value.longValue()));
		dataTypeMap.put(BigDecimal.class, value -> value == null ? null : new BigDecimal(value.toString()));
	}
}
