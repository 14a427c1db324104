package com.adventnet.zoho.platform.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * HTML tags that an application page (ZML) may hold besides its own "Z:" tags; names in lower case.
 */
public class HttpUtil {

  private static final Set<String> ALLOWED_TAGS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
      "a", "abbr", "b", "blockquote", "br", "caption", "center", "code", "col", "colgroup", "dd", "div", "dl", "dt",
      "em", "font", "h1", "h2", "h3", "h4", "h5", "h6", "hr", "i", "img", "label", "li", "ol", "p", "pre", "s",
      "small", "span", "strike", "strong", "sub", "sup", "table", "tbody", "td", "tfoot", "th", "thead", "tr", "u",
      "ul")));

  public static Set<String> getAllowedTags() {
    return ALLOWED_TAGS;
  }
}
