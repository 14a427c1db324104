package com.adventnet.zoho.db.onpremise.tools.serveroutparser.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches log lines against the parser's REGEX_PATTERN and keeps the last match, whose groups
 * fill the CSV columns and query parameters. One instance serves one parser thread.
 */
public class PatternMatcher {

    private final Pattern pattern;
    private Matcher lastMatch;

    public PatternMatcher(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /** The match of the first occurrence in the line, or null when the line does not match. */
    public Matcher getMatcher(String line) {
        Matcher matcher = pattern.matcher(line);
        lastMatch = matcher.find() ? matcher : null;
        return lastMatch;
    }

    /** The group of the last match, or "" when there is no match or the group did not take part. */
    public String getMatchedGroupByIndex(int index) {
        if (lastMatch == null || index < 0 || index > lastMatch.groupCount()) {
            return "";
        }
        String group = lastMatch.group(index);
        return group == null ? "" : group;
    }
}
