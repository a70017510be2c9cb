package cn.norvavio.livespace.fs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Node of the light tree that XmlDocument builds. A text leaf is a child whose name is the text.
 */
public class XmlNode {
	public String name;
	private XmlNode parent;
	private List<XmlNode> children;
	private HashMap<String, String> attributes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParent(XmlNode parent) {
		this.parent = parent;
	}

	public void setChildren(List<XmlNode> children) {
		this.children = children;
	}

	public void addChild(XmlNode node) {
		if (children == null)
			children = new ArrayList<XmlNode>();
		children.add(node);
	}

	public void putAttribute(String key, String value) {
		if (attributes == null)
			attributes = new HashMap<String, String>();
		attributes.put(key, value);
	}

	public int count() {
		return children == null ? 0 : children.size();
	}

	public XmlNode at(int i) {
		return children.get(i);
	}

	public XmlNode getFirstChildByName(String name) {
		for (int i = 0; i < count(); i++) {
			if (name.equals(children.get(i).name))
				return children.get(i);
		}
		return null;
	}

	/** The text of this element: the name of its first child, or "" when it has none. */
	public String content() {
		return count() == 0 ? "" : children.get(0).name;
	}
}
