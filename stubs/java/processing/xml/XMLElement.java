// Stand-in for Processing 1.x's processing.xml.XMLElement, which core 2.2.1 no longer has:
// only the members the sketch calls, each handed on to processing.data.XML.
package processing.xml;

import processing.core.PApplet;
import processing.data.XML;

public class XMLElement {
	private XML xml;

	public XMLElement(PApplet parent, String filename) {
		this(parent.loadXML(filename));
	}

	private XMLElement(XML xml) {
		this.xml = xml;
	}

	public XMLElement getChild(String path) {
		XML child = xml.getChild(path);
		return child == null ? null : new XMLElement(child);
	}

	public XMLElement[] getChildren(String path) {
		XML[] children = xml.getChildren(path);
		XMLElement[] elements = new XMLElement[children.length];
		for (int i = 0; i < children.length; i++) {
			elements[i] = new XMLElement(children[i]);
		}
		return elements;
	}

	public String getContent() {
		return xml.getContent();
	}

	public String getString(String name) {
		return xml.getString(name);
	}

	public float getFloat(String name) {
		return xml.getFloat(name);
	}

	public float getFloat(String name, float defaultValue) {
		return xml.getFloat(name, defaultValue);
	}

	public int getInt(String name) {
		return xml.getInt(name);
	}
}
