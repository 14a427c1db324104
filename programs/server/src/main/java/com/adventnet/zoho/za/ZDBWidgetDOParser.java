package com.adventnet.zoho.za;

import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.common.ZDBRequest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the config of a dashboard's widget, sent inside the dashboard's XML, as a view's config:
 * the widget's zadata element (its dbobj child with the widget rows) goes through the same parser
 * as a saved view's.
 */
public class ZDBWidgetDOParser
{
    /**
     * The rows of the widget. The element is the widget's zadata element (isZAData, the newer
     * layout) or the widget's element that holds it.
     */
    public static DataObject convertToDO(Element root, String placeOfCall, ZDBRequest req, XSSUtil xssUtil, boolean isZAData) throws Exception
    {
        Element zaData = isZAData || hasChild(root, "dbobj") ? root : firstDescendant(root, "zadata");
        if (zaData == null)
        {
            zaData = root;
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element copy = (Element) doc.importNode(zaData, true);
        if (!"zadata".equals(copy.getTagName()))
        {
            Element wrapper = doc.createElement("zadata");
            if ("dbobj".equals(copy.getTagName()))
            {
                wrapper.appendChild(copy);
            }
            else
            {
                NodeList children = copy.getChildNodes();
                while (children.getLength() > 0)
                {
                    wrapper.appendChild(children.item(0));
                }
            }
            copy = wrapper;
        }
        doc.appendChild(copy);
        return ZADOParser.convertToDO(doc, placeOfCall, req, xssUtil);
    }

    private static boolean hasChild(Element el, String tag)
    {
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && tag.equals(((Element) n).getTagName()))
            {
                return true;
            }
        }
        return false;
    }

    private static Element firstDescendant(Element el, String tag)
    {
        NodeList found = el.getElementsByTagName(tag);
        return found.getLength() == 0 ? null : (Element) found.item(0);
    }
}
