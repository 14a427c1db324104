package com.adventnet.zoho.platform.util;

import static org.junit.Assert.assertEquals;

import com.adventnet.iam.IAMProxy;

import org.htmlparser.Parser;
import org.htmlparser.util.NodeIterator;
import org.junit.Test;

public class ZMLModifyingVisitorTest {

  @Test
  public void photoOfAUserIsServedByTheFileService() throws Exception {
    String zml = "<Z:PHOTO zid=\"42\"/>";
    ZMLModifyingVisitor visitor = new ZMLModifyingVisitor(new UrlRequest("/page"), new StringBuffer(zml));
    for (NodeIterator it = Parser.createParser(zml, null).elements(); it.hasMoreNodes();) {
      it.nextNode().accept(visitor);
    }
    assertEquals("<img src=\"" + IAMProxy.getIAMServerURL() + "/file?ID=42\" />", visitor.getContent().toString());
  }
}
