package com.adventnet.zoho.db.metadata.column;

import java.util.HashMap;

/*
 * Interface used as base for all provider. Need to implement this interface for all db type
 */
public interface QueryProvider {

    /**
     * Every map method returns an ALTER fragment and stores it under ALTER_QUERY, so later calls
     * on the same map extend that one statement.
     */
    public String generateQueryForDTypeChange(HashMap columnChangeMap) throws Exception;

    public String generateQueryForDefaultChange(HashMap columnChangeMap) throws Exception;

    public String generateQueryForMandatoryChange(HashMap columnChangeMap) throws Exception;

    public String generateQueryForTabEncryption()  throws Exception;

    public String generateQueryForTabDecryption() throws Exception;

    public String generateQueryForColDeletion(HashMap columnChangeMap) throws Exception;

    public String generateCastQueryForFetch(HashMap columnChangeMap) throws Exception;
}
