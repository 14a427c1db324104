/*
 * Merges selected attributes from one XML file into another. Both files are parsed into DOM
 * documents, and in each one findElement picks the first element with the configured tag whose
 * attributes equal every configured match value. The listed attributes are copied from the source
 * element onto the target element, and the whole target document is written back over the target
 * file. If either element is missing, a warning is logged and the target file is left as it was.
 */
package com.adventnet.zoho.db.onpremise.ha.filemerge;

import com.adventnet.iam.security.SecurityUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLFileMerger implements FileMerger<XMLMergeContext> {
  private static final Logger LOGGER = Logger.getLogger(XMLFileMerger.class.getName());

  @Override
  public void merge(Path source, Path target, XMLMergeContext context) throws IOException {

    try {
      // Both documents are parsed before anything changes, so a parse failure in either file
      // leaves the target untouched.
      Document sourceDoc = SecurityUtil.createDocumentBuilder(true, false, null).parse(source.toFile());
      Document targetDoc = SecurityUtil.createDocumentBuilder(true, false, null).parse(target.toFile());

      Element sourceElement = findElement(sourceDoc, context.getElementTag(), context.getMatchAttrs());
      Element targetElement = findElement(targetDoc, context.getElementTag(), context.getMatchAttrs());

      // Returning here or below writes nothing, so a missing element never truncates or rewrites
      // the target.
      if (sourceElement == null) {
        LOGGER.log(Level.WARNING, "[HA] XML merge skipped — source element not found: tag={0}, matchAttrs={1}", 
            new Object[] { context.getElementTag(), context.getMatchAttrs() });
        return;
      }
      if (targetElement == null) {
        LOGGER.log(Level.WARNING, "[HA] XML merge skipped — target element not found: tag={0}, matchAttrs={1}", 
            new Object[] { context.getElementTag(), context.getMatchAttrs() });
        return;
      }

      // copy the configured attributes from the source element to the target element
      for (String attr : context.getMergeAttributes()) {
        // Attributes the source lacks are skipped rather than removed. For mergeAttributes [a, b]
        // with only a on the source, the target keeps its own b.
        if (sourceElement.hasAttribute(attr)) {
          targetElement.setAttribute(attr, sourceElement.getAttribute(attr));
        }
      }

      // The transformer serializes the entire target document over the target file, not just the
      // matched element.
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(targetDoc), new StreamResult(target.toFile()));
      LOGGER.log(Level.FINE, "[HA] Merged XML file :: {0}, attributes :: {1}", new Object[] { target, context.getMergeAttributes() });

    } catch (Exception exception) {
      throw new IOException("Failed to merge XML file: " + target, exception);
    }
  }

  /**
   * Returns the first element in document order whose attributes equal every matchAttrs entry, or
   * null if none does. With matchAttrs {name=db} and elements x name="a", x name="db", the second
   * one is returned. An empty map matches the first element with the tag.
   */
  private Element findElement(Document doc, String tagName, Map<String, String> matchAttrs) {
    NodeList nodeList = doc.getElementsByTagName(tagName);
    for (int i = 0; i < nodeList.getLength(); i++) {
      // getElementsByTagName yields only element nodes, so the cast holds.
      Element element = (Element) nodeList.item(i);
      boolean allMatch = matchAttrs.entrySet().stream()
          .allMatch(entry -> entry.getValue().equals(element.getAttribute(entry.getKey())));
      if (allMatch) {
        return element;
      }
    }
    return null;
  }
}
