/*
 * Parses XML bytes with a DOM parser that does not validate, skips comments and does not load
 * external entities or DTDs, then copies the DOM into a tree of XmlNode objects. xmlFromData
 * returns that tree and DocumentFromData the raw DOM; both return null when parsing fails.
 */
package cn.norvavio.livespace.fs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  XmlDocument to manage XmlNode 
 */
public class XmlDocument {
	private XmlNode root;

	public XmlDocument(XmlNode root) {
		this.root = root;
	}

	public static DocumentBuilder getDocumentBuilderFactory()
			throws ParserConfigurationException {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
				.newInstance();
		// Ignoring element-content whitespace needs a parse validated against a DTD, which is off
		// here, so indentation between elements still arrives as text nodes.
		docBuilderFactory.setValidating(false);
		docBuilderFactory.setIgnoringComments(true);
		docBuilderFactory.setIgnoringElementContentWhitespace(true);
		// Do not resolve external entities or DTDs
		docBuilderFactory.setExpandEntityReferences(false);
		disableFeature(docBuilderFactory, "http://xml.org/sax/features/external-general-entities");
		disableFeature(docBuilderFactory, "http://xml.org/sax/features/external-parameter-entities");
		disableFeature(docBuilderFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
		return docBuilderFactory.newDocumentBuilder();
	}

	// Parsers that do not know a feature are left as they are
	private static void disableFeature(DocumentBuilderFactory factory, String feature) {
		try {
			factory.setFeature(feature, false);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Any exception, whether from parsing or from the copy, ends in null rather than a partial
	 * tree.
	 */
	public static XmlDocument xmlFromData(byte[] data) {
		InputStream in = new ByteArrayInputStream(data);
		XmlDocument doc = null;
		try {
			DocumentBuilder builder = getDocumentBuilderFactory();
			Document xml = builder.parse(in);
			Element root = xml.getDocumentElement();
			XmlNode newRoot = parserElement(root);
			doc = new XmlDocument(newRoot);
		} catch (Exception e) {
			doc = null;
		}
		return doc;
	}
	
	public static Document DocumentFromData(byte[] data) {
		InputStream in = new ByteArrayInputStream(data);
		Document xml = null;
		try {
			DocumentBuilder builder = getDocumentBuilderFactory();
			xml = builder.parse(in);
		} catch (Exception e) {
			return null;
		}
		return xml;
	}

	/**
	 * The root gets a null parent and its attributes, then parserNode copies each DOM child; a
	 * null element yields null.
	 */
	private static XmlNode parserElement(Element element) {
		XmlNode node = null;
		if (element != null) {
			node = new XmlNode();
			node.setParent(null);
			node.setName(element.getNodeName());
			NamedNodeMap attributes = element.getAttributes();
			if (attributes != null) {
				for (int k = 0; k < attributes.getLength(); k++) {
					node.putAttribute(attributes.item(k).getNodeName(),
							attributes.item(k).getNodeValue());
				}
			}
			NodeList list = element.getChildNodes();
			int len;
			if (list == null) {
				len = 0;
			} else {
				len = list.getLength();
			}
			for (int i = 0; i < len; i++) {
				parserNode(list.item(i), node);
			}
		} else {
			return node;
		}
		return node;
	}

	/**
	 * A node with children takes its node name; a leaf takes its value when that is non-empty,
	 * else its node name. So <status>3</status> becomes a node named status with one child named
	 * 3, and an empty <a/> becomes a childless node named a.
	 */
	private static void parserNode(Node srcNode, XmlNode parent) {
		XmlNode node = new XmlNode();
		if (srcNode.hasChildNodes()) {
			node.setName(srcNode.getNodeName());
		} else {
			if (srcNode.getNodeValue() != null && srcNode.getNodeValue().length() != 0) {
				node.setName(srcNode.getNodeValue());
			} else {
				node.setName(srcNode.getNodeName());
			}
		}
		// The node is attached to its parent and its children reset before the recursion below
		// adds its own subtree.
		node.setParent(parent);
		node.setChildren(null);
		parent.addChild(node);
		NamedNodeMap attributes = srcNode.getAttributes();
		if (attributes != null) {
			for (int k = 0; k < attributes.getLength(); k++) {
				node.putAttribute(attributes.item(k).getNodeName(), attributes
						.item(k).getNodeValue());
			}
		}
		if (!srcNode.hasChildNodes()) {
			return;
		} else {
			NodeList list = srcNode.getChildNodes();
			int len;
			if (list == null) {
				len = 0;
			} else {
				len = list.getLength();
			}
			for (int i = 0; i < len; i++) {
				parserNode(list.item(i), node);
			}
		}
	}

	public XmlNode getRoot() {
		return root;
	}

	public void setRoot(XmlNode root) {
		this.root = root;
	}
}
