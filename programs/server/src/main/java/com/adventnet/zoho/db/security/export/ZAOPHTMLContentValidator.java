/*
 * Removes unsafe URLs from HTML text in two regex passes. The first pass rewrites attribute
 * values, and the second finds CSS url() and @import matches in that rewritten text. Each captured
 * value goes through sanitizeURLValue, except srcset, which goes through sanitizeSrcsetValue and
 * then through sanitizeURLValue once per candidate. That returns either the trimmed URL or an
 * empty string, and the prefix and original quotes are rebuilt around the result.
 */
package com.adventnet.zoho.db.security.export;

import com.adventnet.zoho.db.importutil.ZDBImportUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps only URL values that are absolute http or https and whose host passes the private-address
 * check. It covers HTML attributes first and CSS url() calls and @import strings second.
 */
public class ZAOPHTMLContentValidator
{
    public static String removeSSRFUrls(String content)
    {
        if (content == null || content.isEmpty())
        {
            return content;
        }
        // Group 1 is the attribute name with its equals sign, group 2 the whole value token, and
        // one of groups 3, 4, 5 holds the double-quoted, single-quoted or unquoted value.
        Pattern attrPattern = Pattern.compile(
            "(?i)(\\b(?:src|href|xlink:href|action|formaction|poster|background|data|srcset)\\s*=\\s*)" +
            "(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
        Matcher attrMatcher = attrPattern.matcher(content);
        StringBuffer attrSanitizedContent = new StringBuffer();
        
        while (attrMatcher.find())
        {
            String prefix = attrMatcher.group(1);
            String attributeToken = attrMatcher.group(2);
            String attributeValue = (attrMatcher.group(3) != null) ? attrMatcher.group(3)
                : (attrMatcher.group(4) != null) ? attrMatcher.group(4) : attrMatcher.group(5);
            
            String sanitizedValue;
            // The prefix contains the attribute name, so this sends srcset values to the
            // candidate-by-candidate path.
            if (prefix.toLowerCase(Locale.ENGLISH).contains("srcset"))
            {
                sanitizedValue = sanitizeSrcsetValue(attributeValue);
            }
            else
            {
                sanitizedValue = sanitizeURLValue(attributeValue);
            }
            
            // Unquoted values get no quotes back, so a rejected unquoted value leaves only the
            // prefix, e.g. href=javascript:x becomes href=.
            String quote = "";
            if (attributeToken.startsWith("\""))
            {
                quote = "\"";
            }
            else if (attributeToken.startsWith("'"))
            {
                quote = "'";
            }
            
            String replacement = prefix + quote + sanitizedValue + quote;
            // quoteReplacement stops $ or \ inside a URL from being read as group references.
            attrMatcher.appendReplacement(attrSanitizedContent, Matcher.quoteReplacement(replacement));
        }
        attrMatcher.appendTail(attrSanitizedContent);

        /* CSS URL Pattern */
        Pattern cssUrlPattern = Pattern.compile(
            "(?i)url\\(\\s*(?:\"([^\"]*)\"|'([^']*)'|([^)'\"\\s]+))\\s*\\)" +
            "|(@import\\s*)(?:\"([^\"]*)\"|'([^']*)')");
        // This pass reads the attribute pass's output. Groups 1 to 3 belong to url() with double,
        // single or no quotes; groups 4 to 6 belong to @import, which matches only quoted strings,
        // so @import url(...) is caught by the url() branch.
        Matcher cssMatcher = cssUrlPattern.matcher(attrSanitizedContent.toString());
        StringBuffer cssSanitizedContent = new StringBuffer();
        
        while (cssMatcher.find())
        {
            // Group 4 is set only when the @import branch matched. For url() the rebuilt prefix is
            // always lowercase url( with inner spaces dropped, e.g. URL( 'x' ) becomes url('').
            boolean isImport = cssMatcher.group(4) != null;
            String prefix = isImport ? cssMatcher.group(4) : "url(";
            String suffix = isImport ? "" : ")";
            String doubleQuoted = isImport ? cssMatcher.group(5) : cssMatcher.group(1);
            String singleQuoted = isImport ? cssMatcher.group(6) : cssMatcher.group(2);
            String quote = doubleQuoted != null ? "\"" : (singleQuoted != null ? "'" : "");
            String cssUrl = doubleQuoted != null ? doubleQuoted
                : (singleQuoted != null ? singleQuoted : cssMatcher.group(3));
            String sanitizedCssUrl = sanitizeURLValue(cssUrl);
            String replacement = prefix + quote + sanitizedCssUrl + quote + suffix;
            cssMatcher.appendReplacement(cssSanitizedContent, Matcher.quoteReplacement(replacement));
        }
        cssMatcher.appendTail(cssSanitizedContent);
        
        return cssSanitizedContent.toString();
    }
    
    private static String sanitizeSrcsetValue(String srcsetValue)
    {
        if (srcsetValue == null || srcsetValue.trim().isEmpty())
        {
            return "";
        }
        StringBuilder sanitizedSrcset = new StringBuilder();
        String[] candidates = srcsetValue.split(",");
        
        for (String candidate : candidates)
        {
            String trimmedCandidate = candidate.trim();
            if (trimmedCandidate.isEmpty())
            {
                continue;
            }
            
            // The limit of 2 keeps everything after the URL as one descriptor.
            String[] parts = trimmedCandidate.split("\\s+", 2);
            String sanitizedURL = sanitizeURLValue(parts[0]);
            
            // A rejected candidate is dropped along with its descriptor instead of leaving an
            // empty entry.
            if (!sanitizedURL.isEmpty())
            {
                if (sanitizedSrcset.length() > 0)
                {
                    sanitizedSrcset.append(", ");
                }
                sanitizedSrcset.append(sanitizedURL);
                
                if (parts.length > 1 && parts[1] != null && !parts[1].trim().isEmpty())
                {
                    sanitizedSrcset.append(" ").append(parts[1].trim());
                }
            }
        }
        return sanitizedSrcset.toString();
    }
    
    private static String sanitizeURLValue(String urlValue)
    {
        if (urlValue == null)
        {
            return "";
        }
        String trimmedURL = urlValue.trim();
        if (trimmedURL.isEmpty())
        {
            return "";
        }
        if (!trimmedURL.regionMatches(true, 0, "http://", 0, 7) 
            && !trimmedURL.regionMatches(true, 0, "https://", 0, 8))
        {
            return "";
        }
        try
        {
            URL parsedURL = new URL(trimmedURL);
            String host = parsedURL.getHost();
            if (host == null || host.trim().isEmpty())
            {
                return "";
            }

            // The returned value is the trimmed input, not the parsed URL's form.
            if (ZDBImportUtil.isPrivateIPAddress(host))
            {
                return "";
            }
            return trimmedURL;
        }
        catch (MalformedURLException | UnknownHostException ex)
        {
            // The URL constructor throws only MalformedURLException, so UnknownHostException can
            // come only from the host check; both reject the value.
            return "";
        }
    }
}
