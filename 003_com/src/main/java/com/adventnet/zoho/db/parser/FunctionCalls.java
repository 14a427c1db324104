package com.adventnet.zoho.db.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FunctionCalls {
    public static final String functions = "functions";

    public void addFunctionArgList(ArrayList arrayList) {
        throw new UnsupportedOperationException("FunctionCalls.addFunctionArgList not written yet");
    }

    public boolean getArgumentQualifier() {
        throw new UnsupportedOperationException("FunctionCalls.getArgumentQualifier not written yet");
    }

    public boolean getAsDatatype() {
        throw new UnsupportedOperationException("FunctionCalls.getAsDatatype not written yet");
    }

    public Object[] getDBExpr() {
        throw new UnsupportedOperationException("FunctionCalls.getDBExpr not written yet");
    }

    public boolean getFromInTrim() {
        throw new UnsupportedOperationException("FunctionCalls.getFromInTrim not written yet");
    }

    public ArrayList getFunctionArgs() {
        throw new UnsupportedOperationException("FunctionCalls.getFunctionArgs not written yet");
    }

    public Vector getFunctionArguments() {
        throw new UnsupportedOperationException("FunctionCalls.getFunctionArguments not written yet");
    }

    public boolean getFunctionName() {
        throw new UnsupportedOperationException("FunctionCalls.getFunctionName not written yet");
    }

    public boolean getOpenBracesForFunctionNameRequired() {
        throw new UnsupportedOperationException("FunctionCalls.getOpenBracesForFunctionNameRequired not written yet");
    }

    public boolean getTrailingString() {
        throw new UnsupportedOperationException("FunctionCalls.getTrailingString not written yet");
    }

    public void replaceFunctionArg(ArrayList arrayList) {
        throw new UnsupportedOperationException("FunctionCalls.replaceFunctionArg not written yet");
    }

    public void setCloseBrace(String name) {
        throw new UnsupportedOperationException("FunctionCalls.setCloseBrace not written yet");
    }

    public void setFunctionArguments(Vector vector) {
        throw new UnsupportedOperationException("FunctionCalls.setFunctionArguments not written yet");
    }

    public void setFunctionName(Object obj) {
        throw new UnsupportedOperationException("FunctionCalls.setFunctionName not written yet");
    }

    public void setOpenBrace(String name) {
        throw new UnsupportedOperationException("FunctionCalls.setOpenBrace not written yet");
    }
}
