package com.adventnet.zoho.za.rel.model.internal;

/**
 * Boolean values as a vector-wise (columnar) database gives them: numbers 0 and 1, or the text
 * true/false, kept as Boolean; null stays null.
 */
public class BooleanTableModelValue implements TableModelValue
{
    private static final BooleanTableModelValue INSTANCE = new BooleanTableModelValue();

    private BooleanTableModelValue()
    {
    }

    public static BooleanTableModelValue getInstance()
    {
        return INSTANCE;
    }

    @Override
    public Object convert(Object value)
    {
        if (value == null || value instanceof Boolean)
        {
            return value;
        }
        if (value instanceof Number)
        {
            return ((Number) value).intValue() != 0;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) || "t".equalsIgnoreCase(s); // No I18N
    }
}
