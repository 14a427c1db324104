package com.adventnet.zoho.db.sas.query;

/**
 * Represents the method(doOperation()) to process the result from an sql query and add a column to the resultSet.
 *
 */
public interface ProcessResultAndAddColumnHandler {

    /**
     * The argument's type is set by each caller, not by this interface.
     */
    public void doOperation(Object param);
}
