package com.adventnet.zoho.db.parser;

import java.io.StringReader;

public class ExpressionParser {
    public ExpressionParser(StringReader stringReader) {
        throw new UnsupportedOperationException("ExpressionParser constructor not written yet");
    }

    public Object compilationUnit() {
        throw new UnsupportedOperationException("ExpressionParser.compilationUnit not written yet");
    }

    public FunctionsInfo compilationUnitForAnalytics() {
        throw new UnsupportedOperationException("ExpressionParser.compilationUnitForAnalytics not written yet");
    }

    public Object getOperators() {
        throw new UnsupportedOperationException("ExpressionParser.getOperators not written yet");
    }

    public Object needSave() {
        throw new UnsupportedOperationException("ExpressionParser.needSave not written yet");
    }
}
