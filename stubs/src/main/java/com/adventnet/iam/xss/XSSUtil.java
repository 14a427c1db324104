// Stand-in for the sign-in service's XSS filter: finds script in user text (script, frame and object elements, event handler attributes, javascript: and vbscript: addresses, CSS expressions) and removes it.
package com.adventnet.iam.xss;

import java.util.regex.Pattern;

public class XSSUtil {
  private static final Pattern DANGEROUS_ELEMENT = Pattern.compile("<\\s*(script|style|iframe|frame|frameset|object|embed|applet|meta|link|base|form)\\b[^>]*>(.*?<\\s*/\\s*\\1\\s*>)?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern EVENT_HANDLER = Pattern.compile("\\s+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)", Pattern.CASE_INSENSITIVE);
  private static final Pattern SCRIPT_URL = Pattern.compile("(javascript|vbscript|livescript)\\s*:|data\\s*:\\s*text/html", Pattern.CASE_INSENSITIVE);
  private static final Pattern CSS_EXPRESSION = Pattern.compile("expression\\s*\\(", Pattern.CASE_INSENSITIVE);
  private static final Pattern ELEMENT_START = Pattern.compile("<\\s*(script|style|iframe|frame|frameset|object|embed|applet|meta|link|base|form)\\b", Pattern.CASE_INSENSITIVE);

  /** The filter of this name (the stand-in has one set of rules for every name). */
  public XSSUtil(String filterName) {
  }

  /** Whether the text holds script. */
  public static boolean detectXSS(String text) {
    return text != null && (ELEMENT_START.matcher(text).find() || EVENT_HANDLER.matcher(text).find() || SCRIPT_URL.matcher(text).find()
        || CSS_EXPRESSION.matcher(text).find());
  }

  /** The text without its script: dangerous elements (with their content), event handler attributes, script addresses and CSS expressions. */
  public String filterXSS(String text) {
    if (text == null) {
      return null;
    }
    String previous;
    String filtered = text;
    do {
      previous = filtered;
      filtered = DANGEROUS_ELEMENT.matcher(filtered).replaceAll("");
      filtered = EVENT_HANDLER.matcher(filtered).replaceAll("");
      filtered = SCRIPT_URL.matcher(filtered).replaceAll("");
      filtered = CSS_EXPRESSION.matcher(filtered).replaceAll("");
    } while (!filtered.equals(previous));
    return filtered;
  }
}
