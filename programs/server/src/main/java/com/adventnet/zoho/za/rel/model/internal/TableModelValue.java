package com.adventnet.zoho.za.rel.model.internal;

/** How a table model keeps the values of one kind of query column, converted from what the database gives. */
public interface TableModelValue
{
    Object convert(Object value);
}
