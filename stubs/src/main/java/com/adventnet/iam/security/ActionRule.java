// Stand-in for the sign-in service's security rules: one URL rule of the security configuration (an element with the attributes path and authentication, and child file elements that limit uploads).
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActionRule {
  private final String path;
  private final boolean publicURL;
  private final List<UploadFileRule> uploadFileRules = new ArrayList<UploadFileRule>();

  /** The rule of the element: authentication="optional" makes the URL public; each child file element (max-size in KB) limits an upload. */
  public ActionRule(Element el) {
    path = el.getAttribute("path");
    publicURL = "optional".equals(el.getAttribute("authentication"));
    NodeList files = el.getElementsByTagName("file");
    for (int i = 0; i < files.getLength(); i++) {
      Element file = (Element) files.item(i);
      String maxSize = file.getAttribute("max-size");
      uploadFileRules.add(new UploadFileRule(maxSize.isEmpty() ? -1 : Long.parseLong(maxSize.trim())));
    }
  }

  public String getPath() { return path; }
  /** Whether the URL may be used without signing in. */
  public boolean isPublicURL() { return publicURL; }
  public Collection<UploadFileRule> getUploadFileRuleList() { return uploadFileRules; }
}
