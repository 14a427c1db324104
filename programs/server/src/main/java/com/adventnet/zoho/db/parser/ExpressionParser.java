package com.adventnet.zoho.db.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a formula into a list of tokens (names, literals, operators and brackets as written) in
 * which each function call is one FunctionCalls whose arguments are such lists. It also gathers
 * the operators used and whether a function depends on the time of the evaluation.
 */
public class ExpressionParser {

    private static final List<String> WORD_OPERATORS = Arrays.asList("and", "or", "not", "like", "in", "is", "null", "div", "mod", "xor", "between", "regexp", "rlike", "binary", "as"); // No I18N
    private static final String[] SYMBOL_OPERATORS = {">=", "<=", "<>", "!=", "**", "^=", "~*", "||", "&&", "<<", ">>", "+", "-", "*", "/", "%", "&", "|", "^", ">", "<", "=", "~", "!"}; // No I18N

    private final String text;
    private final List<String> tokens = new ArrayList<String>();
    private final ArrayList<String> operators = new ArrayList<String>();
    private int pos;
    private boolean needSave;

    public ExpressionParser(StringReader reader) {
        this.text = readAll(reader);
    }

    private static String readAll(Reader reader) {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        try {
            int n;
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            throw new TokenMgrError("The formula could not be read: " + e.getMessage()); // No I18N
        }
        return sb.toString();
    }

    /** The formula as a list of tokens and function calls. */
    public ArrayList compilationUnit() throws ParseException {
        tokenize();
        pos = 0;
        ArrayList expr = parseList(false);
        if (pos < tokens.size()) {
            throw new ParseException("Unexpected \"" + tokens.get(pos) + "\" in the formula"); // No I18N
        }
        if (expr.isEmpty()) {
            throw new ParseException("The formula is empty"); // No I18N
        }
        return expr;
    }

    /** As compilationUnit, with the function names and the calls gathered for the analysis of the formula. */
    public FunctionsInfo compilationUnitForAnalytics() throws ParseException {
        ArrayList expr = compilationUnit();
        FunctionsInfo info = new FunctionsInfo();
        info.addFunCallList(expr);
        addFunctions(expr, info);
        return info;
    }

    private static void addFunctions(List expr, FunctionsInfo info) {
        for (Object o : expr) {
            if (o instanceof FunctionCalls) {
                FunctionCalls fn = (FunctionCalls) o;
                info.addFunctionInList(fn.getFunctionName());
                for (Object arg : fn.getFunctionArgs()) {
                    addFunctions((List) arg, info);
                }
            }
        }
    }

    /** The operators of the formula as written, each once. */
    public ArrayList getOperators() {
        return operators;
    }

    /** Whether the formula calls a function whose value depends on the time of the evaluation. */
    public boolean needSave() {
        return needSave;
    }

    /** Tokens up to the end, or (inArgs) up to the "," or ")" that ends the argument. */
    private ArrayList parseList(boolean inArgs) throws ParseException {
        ArrayList list = new ArrayList();
        int depth = 0;
        while (pos < tokens.size()) {
            String t = tokens.get(pos);
            if (inArgs && depth == 0 && (t.equals(",") || t.equals(")"))) {
                return list;
            }
            pos++;
            if (isName(t) && pos < tokens.size() && tokens.get(pos).equals("(") && !WORD_OPERATORS.contains(t.toLowerCase())) {
                list.add(parseCall(t));
                continue;
            }
            if (t.equals("(")) {
                depth++;
            } else if (t.equals(")")) {
                if (--depth < 0) {
                    throw new ParseException("Unbalanced \")\" in the formula"); // No I18N
                }
            } else if (isOperator(t)) {
                if (!operators.contains(t)) {
                    operators.add(t);
                }
            } else if (isName(t) && FunctionCalls.CURRENT_TIME_FUNCTIONS.contains(t.toUpperCase())) {
                needSave = true;
            }
            list.add(t);
        }
        if (depth != 0 || inArgs) {
            throw new ParseException("Unbalanced \"(\" in the formula"); // No I18N
        }
        return list;
    }

    private FunctionCalls parseCall(String name) throws ParseException {
        FunctionCalls fn = new FunctionCalls();
        fn.setFunctionName(name);
        if (FunctionCalls.CURRENT_TIME_FUNCTIONS.contains(name.toUpperCase())) {
            needSave = true;
        }
        pos++; // "("
        ArrayList args = new ArrayList();
        if (pos < tokens.size() && tokens.get(pos).equals(")")) {
            pos++;
            fn.addFunctionArgList(args);
            return fn;
        }
        while (true) {
            ArrayList arg = parseList(true);
            if (arg.isEmpty()) {
                throw new ParseException("An argument of " + name + " is empty"); // No I18N
            }
            args.add(arg);
            String t = tokens.get(pos++);
            if (t.equals(")")) {
                break;
            }
        }
        fn.addFunctionArgList(args);
        return fn;
    }

    private static boolean isName(String t) {
        char c = t.charAt(0);
        return Character.isLetter(c) || c == '_' || c == '"' || c == '`';
    }

    private static boolean isOperator(String t) {
        return WORD_OPERATORS.contains(t.toLowerCase()) || Arrays.asList(SYMBOL_OPERATORS).contains(t);
    }

    private void tokenize() {
        tokens.clear();
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"' || c == '`') {
                int end = endOfQuoted(i, c);
                // a qualified name: "Table"."Column"
                while (c != '\'' && end + 1 < n && text.charAt(end) == '.' && (text.charAt(end + 1) == '"' || text.charAt(end + 1) == '`')) {
                    end = endOfQuoted(end + 1, text.charAt(end + 1));
                }
                tokens.add(text.substring(i, end));
                i = end;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (text.charAt(j) == 'e' || text.charAt(j) == 'E') && j + 1 < n && (Character.isDigit(text.charAt(j + 1)) || ((text.charAt(j + 1) == '+' || text.charAt(j + 1) == '-') && j + 2 < n && Character.isDigit(text.charAt(j + 2))))) {
                    j += 2;
                    while (j < n && Character.isDigit(text.charAt(j))) {
                        j++;
                    }
                }
                tokens.add(text.substring(i, j));
                i = j;
            } else if (c < 128 && (Character.isLetter(c) || c == '_')) {
                int j = i;
                while (j < n && text.charAt(j) < 128 && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_' || text.charAt(j) == '$' || text.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            } else if (c == '(' || c == ')' || c == ',') {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                String op = null;
                for (String s : SYMBOL_OPERATORS) {
                    if (text.startsWith(s, i)) {
                        op = s;
                        break;
                    }
                }
                if (op == null) {
                    throw new TokenMgrError("Lexical error at column " + (i + 1) + ": \"" + c + "\""); // No I18N
                }
                tokens.add(op);
                i += op.length();
            }
        }
    }

    /** The index after the closing quote of the quoted text that starts at start; a doubled quote stands for one. */
    private int endOfQuoted(int start, char quote) {
        int n = text.length();
        int j = start + 1;
        while (j < n) {
            char c = text.charAt(j);
            if (c == '\\' && quote == '\'') {
                j += 2;
                continue;
            }
            if (c == quote) {
                if (j + 1 < n && text.charAt(j + 1) == quote) {
                    j += 2;
                    continue;
                }
                return j + 1;
            }
            j++;
        }
        throw new TokenMgrError("Lexical error: the text starting at column " + (start + 1) + " is not closed"); // No I18N
    }
}
