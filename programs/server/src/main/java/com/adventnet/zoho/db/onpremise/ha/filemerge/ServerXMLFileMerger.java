package com.adventnet.zoho.db.onpremise.ha.filemerge;

import com.adventnet.iam.security.SecurityUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * {@link FileMerger} for tomcat's {@code conf/server.xml}, the one file where the primary's authoritative
 * values and this node's own identity color the <em>same</em> records.
 *
 * <p>The primary's ports mean nothing on this node's box, so those attributes keep this node's values.
 *
 * <p>So the primary's file is taken whole and the identity carried over from the very copy this node already has.
 * 
 * The elements are lined up by their match attributes, not by their position in the file; elements sharing
 * the same identity are paired in document order.
 *
 * <p>If the two copies do not carry the exact same connectors, no connector is recognizable as the
 * same physical listener, so the merge abandons rather than guessing whose node a copy is.
 */
public class ServerXMLFileMerger implements FileMerger<ServerXMLMergeContext>
{
	
	
	private static final Logger LOGGER = Logger.getLogger(ServerXMLFileMerger.class.getName());
	
	
	private static final String SERVER_TAG = "Server";
	private static final String CONNECTOR_TAG = "Connector";
	
	
	/**
	 * Required so the task's raw call receives a ServerXMLMergeContext. The inherited empty
	 * context would fail the cast when merge is entered.
	 */
	@Override
	public MergeContext parseContext(JSONObject json)
	{
		return ServerXMLMergeContext.fromJson(json);
	}
	
	
	/**
	 * Merges the source's version with the local one by first taking the source, then reapplying the
	 * preserved attributes retained in the target file.
	 */
	@Override
	public void merge(Path source, Path target, ServerXMLMergeContext ctx) throws IOException
	{
		// Both documents are fully parsed before the target is written. The result written out is
		// peerDoc carrying this node's attributes.
		try
		{
			Document peerDoc = parse(source);
			Document localDoc = parse(target);
			List<String> preserved = ctx.getPreserveAttributes();
			List<String> matched = ctx.getMatchAttributes();
			
			// Server is checked before Connector. If the connectors fail, peerDoc may already
			// carry copied Server attributes, but it is discarded unwritten.
			if(!retainLocalAttributes(peerDoc, localDoc, SERVER_TAG, preserved, matched)
					|| !retainLocalAttributes(peerDoc, localDoc, CONNECTOR_TAG, preserved, matched))
			{
				//the local copy stays as it is
				LOGGER.log(Level.SEVERE, "[HA] server.xml merge abandoned, this node's file is left untouched :: {0}", target);
				// Returns without throwing, so the task sees an unchanged checksum and tallies
				// this as UNCHANGED, not FAILED.
				return;
			}
			
			TransformerFactory.newInstance().newTransformer()
					.transform(new DOMSource(peerDoc), new StreamResult(target.toFile()));
			
			LOGGER.log(Level.FINE, "[HA] Merged server.xml, retained {0} from this node", preserved);
		}
		catch (Exception exception)
		{
			// Wrapped so the task's per-file handler records this file as failed, with the target
			// named.
			throw new IOException("Failed to merge server.xml: " + target, exception);
		}
	}
	
	
	/*
	 * Lines up the tag's elements of both documents by identity and copies the preserved attributes
	 * from this node's elements onto the peer's. When the identities or their counts differ, no copy
	 * can be matched to the other, and so the merge abandons ( returns false )
	 */
	private boolean retainLocalAttributes(Document peerDoc, Document localDoc, String tag,
			List<String> preserved, List<String> matched)
	{
		Map<String, List<Element>> peerByIdentity = groupByIdentity(peerDoc, tag, matched);
		Map<String, List<Element>> localByIdentity = groupByIdentity(localDoc, tag, matched);
                
		// Identities must match exactly. If the peer has an https connector that this node lacks,
		// nothing is merged.
		if(!peerByIdentity.keySet().equals(localByIdentity.keySet()))
		{
			LOGGER.log(Level.SEVERE, "[HA] <{0}> of server.xml cannot be lined up, the peer carries {1} and this node {2}",
					new Object[]{tag, peerByIdentity.keySet(), localByIdentity.keySet()});
			return false;
		}
		
		for (Map.Entry<String, List<Element>> peerEntry : peerByIdentity.entrySet())
		{
			List<Element> peerElements = peerEntry.getValue();
			List<Element> localElements = localByIdentity.get(peerEntry.getKey());
           
			// Per identity the counts must agree, e.g. two plain http connectors on the peer
			// against one here abandons.
			if(peerElements.size() != localElements.size())
			{
				LOGGER.log(Level.SEVERE, "[HA] server.xml carries {0} <{1}> of [{2}] on the peer and {3} on this node",
						new Object[]{peerElements.size(), tag, peerEntry.getKey(), localElements.size()});
				return false;
			}
           
			// Pairs the i-th element with the i-th. getElementsByTagName returns document order,
			// so duplicates pair positionally.
			for(int i = 0; i < peerElements.size(); i ++)
			{
				retainOn(peerElements.get(i), localElements.get(i), preserved);
			}
		}
		
		return true;
	}
	
	
	/*
	 * Takes the local copy's value whenever the local element carries the attribute, and removes the
	 *  attribute otherwise, so the result carries exactly this node's values.
	 */
	private void retainOn(Element peerElement, Element localElement, List<String> preserved)
	{
		// An attribute absent locally is removed from the peer's element, so the primary's value
		// never leaks through.
		for (String attribute : preserved)
		{
			if(localElement.hasAttribute(attribute))
			{
				peerElement.setAttribute(attribute, localElement.getAttribute(attribute));
			}
			else
			{
				//the local element has no such attribute
				peerElement.removeAttribute(attribute);
			}
		}
	}
	
	
	/*
	 * Ties together the elements by the values of the distinguishing attributes present
	 */
	private Map<String, List<Element>> groupByIdentity(Document document, String tag, List<String> matched)
	{
		// The lists keep document order, which the positional pairing relies on. Insertion order
		// of the keys only affects the log line.
		Map<String, List<Element>> byIdentity = new LinkedHashMap<String, List<Element>>();
		NodeList nodes = document.getElementsByTagName(tag);
		for(int index = 0; index < nodes.getLength(); index ++)
		{
			Element element = (Element)nodes.item(index);
			byIdentity.computeIfAbsent(identityOf(element, matched), key -> new ArrayList<Element>()).add(element);
		}
		return byIdentity;
	}
	
	
	/*
	 * Delimits the values of the distinguishing attributes present in the element
	 */
	private String identityOf(Element element, List<String> matched)
	{
		// Attributes are joined in the order of the matched list, so both documents build
		// comparable keys. With [scheme, protocol], scheme="https" protocol="HTTP/1.1" gives
		// "scheme=https,protocol=HTTP/1.1".
		return matched.stream()
				.map(attribute -> attribute + "=" + element.getAttribute(attribute))
				.collect(Collectors.joining(","));
	}
	
	
	private Document parse(Path path) throws Exception
	{
		return SecurityUtil.createDocumentBuilder(true, false, null).parse(path.toFile());
	}
}
