/*
 * Rewrites custom "Z:" tags in an HTML content buffer into plain HTML as htmlparser walks the
 * nodes, and throws on any other tag that HttpUtil does not allow. Two stacks carry the shared
 * state. The elements stack tracks open tags so that tags and text nested in a Z: tag become its
 * children. The zelements stack tracks nested Z: tags so that only the outermost one is rewritten,
 * once its end tag or self-closing form is seen. Each rewrite finds the tag's serialized text in
 * the buffer and replaces it. VIEW bodies are expanded once per record and re-parsed by a fresh
 * visitor.
 */
package com.adventnet.zoho.platform.util;

import com.adventnet.iam.IAMProxy;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Attribute;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.util.NodeIterator;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.visitors.NodeVisitor;

class ZMLModifyingVisitor extends NodeVisitor
{

	private static final Logger LOGGER = Logger.getLogger(ZMLModifyingVisitor.class.getName());

	/**
	 * Open Z: start tags; a depth of 1 marks the outermost one, the only level at which the buffer
	 * is rewritten.
	 */
	protected Stack zelements = new Stack();

	/**
	 * Open start tags expected to close; the top is the current parent used to attach children to
	 * a Z: tag.
	 */
	protected Stack elements = new Stack();

	/**
	 * Buffer being rewritten; StringBuffer.replace mutates and returns the same object, so the
	 * caller's buffer changes too.
	 */
	private StringBuffer content = null;

	private UrlRequest context = null;

	public ZMLModifyingVisitor(UrlRequest context, StringBuffer content)
	{
		this.context = context;
		this.content = content;
	}

	/**
	 * Z: tags are checked first, then every other tag name is checked in lower case against the
	 * allowed set.
	 */
	public void visitTag(Tag tag)
	{
		super.visitTag(tag);
		String tagName = tag.getTagName();

		if(tagName.startsWith("Z:"))
		{
			// A Z: tag the parser left without a parent gets the innermost open tag as its parent.
			if(tag.getParent()==null && elements.size()>0)
			{
				tag.setParent((Node)elements.get(elements.size()-1));
			}
			zelements.push(tag);
		}
		else if(! HttpUtil.getAllowedTags().contains(tagName.toLowerCase()))
			throw new RuntimeException("HTML tag not supported: \"" + tagName + "\"");

		// Children are collected only under a Z: parent; changeZmlToHtml rejects them for USER,
		// PHOTO and IFRAME, and VIEW expands them.
		if(elements.size()>0)
		{
			Node node = (Node)elements.peek();
			String parentTagName = ((Tag)node).getTagName();
			if(parentTagName.startsWith("Z:"))
			{
				NodeList nodeList = node.getChildren();
				if(nodeList==null)
				{
					nodeList = new NodeList();
					node.setChildren(nodeList);
				}
				nodeList.add(tag);
			}
		}

		if(! tag.isEmptyXmlTag())
		{
			// Only tags that will be closed are pushed, so a void tag such as <br> never becomes
			// the parent of the nodes after it.
			if(tag.getEndTag()!=null || tag.getChildren()!=null || tag.getTagName().startsWith("Z:"))
				elements.push(tag);
		}
		else
		{
			// A self-closing Z: tag has no end tag, so the outermost one is rewritten here and
			// popped straight away.
			if(tagName.startsWith("Z:"))
			{
				if(zelements.size()==1)
				{
					this.content = changeZmlToHtml(this.content, tag, null);
				}
				zelements.pop();
			}
		}
	}

	/**
	 * The end tag is paired with the innermost open Z: tag, and the buffer is rewritten only at
	 * the outermost level.
	 */
	public void visitEndTag(Tag tag)
	{
		super.visitEndTag(tag);
		String tagName = tag.getTagName();


		if(tagName.startsWith("Z:"))
		{
			if(zelements.size()>0)
			{
				Tag starttag = (Tag)zelements.peek();
				starttag.setEndTag(tag);
				if(zelements.size()==1)
					this.content = changeZmlToHtml(this.content, starttag, tag);
				zelements.pop();
			}
		}
		if(elements.size()>0)
		{
			Tag startTag = (Tag)elements.peek();
			// A raw end-tag name starts with "/", so "/div" is stripped to "div" to match;
			// otherwise the stack is left as it is.
			if(startTag.getRawTagName().equals(tag.getRawTagName().substring(1))){
				elements.pop();
			}
		}
	}

	/**
	 * Text is kept only as a child of a Z: tag; other text is already in the buffer and needs no
	 * handling.
	 */
	public void visitStringNode(Text text)
	{

		if(elements.size()>0)
		{
			Node node = (Node)elements.peek();
			String parentTagName = ((Tag)node).getTagName();
			if(parentTagName.startsWith("Z:"))
			{
				NodeList nodeList = node.getChildren();
				if(nodeList==null)
				{
					nodeList = new NodeList();
					node.setChildren(nodeList);
				}
				nodeList.add(text);
			}
		}
	}

	public StringBuffer getContent()
	{
		return content;
	}

	/**
	 * Only the first occurrence is replaced. If "<Z:USER/>" appears twice, the first visit
	 * replaces the first copy, and the next visit finds the second. Absent text leaves the buffer
	 * unchanged.
	 */
	private StringBuffer replace(StringBuffer content, String stringToReplace, String replacement)
	{
		int index = content.indexOf(stringToReplace);

		if(index > -1)
		{
			content = content.replace(index, index + stringToReplace.length(), replacement);
		}
		return content;
	}

	private StringBuffer changeZmlToHtml(StringBuffer content, Tag tag, Tag endTag) throws RuntimeException
	{
		// The lookup only succeeds where toHtml() reproduces the text as it stands in the buffer.
		String html = tag.toHtml() + (endTag==null? "": endTag.toHtml());

		// The "Z:" prefix is dropped. A name that matches no branch leaves the buffer unchanged.
		String tagName = tag.getTagName().substring(2);

		// The output is the username unless zid parses to an id other than -1. zid="42" gives
		// "42", zid="-1" gives the username, and zid="abc" throws.
		if(tagName.equals("USER"))
		{
			if(tag.getChildren()!=null)
			{
				throw new RuntimeException("Invalid Z:USER tag, Z:USER does not support child tags.");
			}
			String zid = tag.getAttribute("zid");
			String replaceString = context.getUsername();

			if(zid != null)
			{
				try
				{
					int id = Integer.parseInt(zid);
					if(id != -1)
					{
						replaceString = "" + id;
					}

				}
				catch (Exception e)
				{
					throw new RuntimeException("Invalid Zoho ID specified : \"" + zid + "\"");
				}
			}
			content = replace(content, html, replaceString);
		}
		else if(tagName.equals("PHOTO"))
		{
			if(tag.getChildren()!=null)
			{
				throw new RuntimeException("Invalid Z:PHOTO tag, Z:PHOTO does not support child tags.");
			}
			String zid = tag.getAttribute("zid");
			String width = tag.getAttribute("width");
			String height = tag.getAttribute("height");

			// With zid="7" and width="50", this builds an img tag whose src is the IAM server URL
			// followed by "/file?ID=7", with width="50".
			String src = IAMProxy.getIAMServerURL() + "/file";

			if(zid != null)
			{
				try
				{
					int id = Integer.parseInt(zid);
					if(id != -1)
					{
						src += "?ID=" + id;
					}

				}
				catch (Exception e)
				{
					throw new RuntimeException("Invalid Zoho ID specified : \"" + zid + "\"");
				}
			}

			String replaceString = "<img src=\"" + src + "\" ";

			replaceString += (width==null?"":"width=\"" + escapeHtml(width) + "\"");
			replaceString += (height==null?"":"height=\"" + escapeHtml(height) + "\"");
			replaceString += "/>";

			content = replace(content, html, replaceString);
		}
		else if(tagName.equals("IFRAME"))
		{
			if(tag.getChildren()!=null)
			{
				throw new RuntimeException("Invalid Z:IFRAME tag, Z:IFRAME does not support child tags.");
			}
			context.getQuerystring();

			String iframe = "";

			// Renaming the tag makes toHtml() emit IFRAME SRC="" followed by the tag's own
			// attributes.
			if(tag.getAttributeEx("src") == null)
			{
				tag.setTagName("IFRAME SRC=\"\"");
				iframe = tag.toHtml() + "</IFRAME>";
			}
			else
			{
				Vector<Attribute> attributes = tag.getAttributesEx();

				// attribute 0 is the tag name itself
				for(int i = 1; i < attributes.size(); i++)
				{
					Attribute attribute = (Attribute)attributes.get(i);
					String attributeName = attribute.getName();
					String value = attribute.getValue();

					if(attributeName!=null && value !=null)
					{
						if(attributeName.equalsIgnoreCase("src"))
						{
							// the agent's credentials go only to this server's own paths
							if(value.length()>0 && value.startsWith("/") && !value.startsWith("//") && !value.startsWith("/\\"))
							{
								// "/page" qualifies, while "//host" and "/\host" are excluded
								// because browsers read them as another host.
								value = Util.addParameter(value, context.getQuerystring());
							}
						}
						iframe += attributeName + "=" + "\"" + escapeHtml(value) + "\"" + " ";
					}
				}
				iframe = "<IFRAME " + iframe + "></IFRAME>";
			}

			content = replace(content, html, iframe);
		}

		else if(tagName.equals("INCLUDE"))
		{
			String zsUrl = tag.getAttribute("zsurl");
			String pageName = tag.getAttribute("pagename");
			String id = tag.getAttribute("id");
			String theme = tag.getAttribute("theme");
			String style = tag.getAttribute("style");

			// A theme other than null, ajax or iframe leaves the tag in the buffer untouched.
			if(theme == null || theme.equalsIgnoreCase("ajax"))
			{
				String toreplace = "<div id='"+escapeHtml(id)+"' style='"+ escapeHtml(style) +"'><script>ZohoAPI.loadPage('"+ escapeJs(id) +"', '"+escapeJs(zsUrl)+"', '"+escapeJs(pageName)+"');</script></div>";
				content = replace(content, html, toreplace);
			}
			else if(theme.equalsIgnoreCase("iframe"))
			{
				String toreplace = "<iframe id='"+escapeHtml(id)+"' style='"+escapeHtml(style)+"' src='/content/"+escapeHtml(zsUrl)+"/"+escapeHtml(pageName)+"'></iframe>";
				content = replace(content, html, toreplace);
			}
		}
		else if(tagName.equals("FIELD"))
		{
			String fieldname = tag.getAttribute("name");
			// The name is JS-escaped first, then HTML-escaped, because it sits in a JS string
			// inside an HTML attribute. "O'Neil" becomes "O\'Neil" and then "O\&#39;Neil"; the
			// browser decodes the attribute back to O\'Neil, which the script reads as O'Neil.
			String toreplace = "<img src=\"/images/spacer.gif\" onload=\"Zoho.writeInput('"+escapeHtml(escapeJs(fieldname))+"', '', this.parentNode)\"/>";
			content = replace(content, html, toreplace);
		}
		else if(tagName.equals("VIEW"))
		{
			// A VIEW with no body is removed from the buffer.
			if(tag.isEmptyXmlTag() || tag.getChildren() == null)
			{
				content = replace(content, html, "");
			}
			else
			{
				tag.getAttribute("ownername");
				tag.getAttribute("application");
				tag.getAttribute("view");
				tag.getAttribute("form");

				// Stays at 100 when the attribute is absent or does not parse as an int.
				int limit = 100;

				String limitstr = tag.getAttribute("limit");
				if(limitstr != null)
				{
					try
					{
						limit = Integer.parseInt(limitstr);
					}
					catch (Exception e)
					{

					}
				}

				String agenttoken = context.getAgenttoken();

				try
				{
					List<Properties> list = null;

					StringBuffer zview = new StringBuffer();
					String viewbodycontent = getViewChild(tag);
					// The start tag plus the rewritten body, with the end tag appended at the end,
					// identifies the whole VIEW block to replace.
					String replaceString = tag.toHtml(true)+ viewbodycontent;

					for(int i = 0; i < list.size(); i++)
					{
						Properties props = (Properties) list.get(i);

						String tmpViewBodyContent = viewbodycontent;
						Iterator itr = props.keySet().iterator();
						// substitute each <z:property name="key"> with the record's value
						while(tmpViewBodyContent.toLowerCase().indexOf("z:property") != -1 && itr.hasNext() )
						{
							String key = (String)itr.next();
							String value = props.getProperty(key);
							// The tag name is matched case-insensitively and the key
							// case-sensitively. Quotes are optional, and both self-closing and
							// text-body forms are matched.
							String expr = "(?i)<z:property[^>]+name=['\"]?(?-i)" + Pattern.quote(key) + "['\"]?[^>]*(/>|>[^<]*(?i)<\\/z:property>)";

							// quoteReplacement keeps any "$" or "\" in the value literal.
							tmpViewBodyContent = tmpViewBodyContent.replaceAll(expr, Matcher.quoteReplacement(escapeHtml(value)));
						}
						// Re-parsing the substituted body expands any Z: tags that remain in it.
						String temp = parseViewBody(tmpViewBodyContent);
						zview.append(temp);

					}

					replaceString += endTag.toHtml();
					content = replace(content, replaceString, zview.toString());

				}
				catch (Exception e)
				{
					// Any exception in the block is logged, and the VIEW block stays in the buffer
					// because the replace runs last.
					LOGGER.log(Level.SEVERE,"Exception", e);
				}
			}
		}
		return content;
	}

	/**
	 * Escapes the five HTML-significant characters; null passes through as null.
	 */
	private static String escapeHtml(String value)
	{
		if(value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJs(String value)
	{
		if(value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': case '>': case '&': case '\u2028': case '\u2029':
					sb.append(String.format("\\u%04x", (int) c)); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Serializes the children in order. Each Z: child is appended and then rewritten within this
	 * local buffer, so its text is found right where it was added. The caller ensures the child
	 * list is non-null.
	 */
	private String getViewChild(Tag tag)
	{
		StringBuffer zview = new StringBuffer();
		NodeList nodelist = tag.getChildren();
		for(int k = 0; k < nodelist.size(); k++)
		{
			Node childNode = nodelist.elementAt(k);
			if(childNode instanceof Tag)
			{
				Tag childNodeTag = (Tag)childNode;
				String childTagName = childNodeTag.getTagName();
				if(childTagName.startsWith("Z:"))
				{
					zview = zview.append(childNode.toHtml());
					zview = changeZmlToHtml(zview, childNodeTag, null);
				}
				else
					zview = zview.append(childNode.toHtml());
			}
			else
				zview = zview.append(childNode.toHtml());
		}
		return zview.toString();
	}
	private  String parseViewBody(String sbf) throws  ParserException
	{
		// A fresh visitor gives the body its own empty stacks and its own copy of the text,
		// leaving this visitor's state untouched.
		ZMLModifyingVisitor nodevisitor = new ZMLModifyingVisitor(this.context, new StringBuffer(sbf));
		Parser parser = Parser.createParser(sbf, null);
		NodeIterator nodeItr = parser.elements();
		while (nodeItr.hasMoreNodes())
		{
			Node node = nodeItr.nextNode();
			node.accept(nodevisitor);
		}
		return nodevisitor.getContent().toString();
	}	
}
