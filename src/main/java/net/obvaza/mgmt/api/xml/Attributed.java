package net.obvaza.mgmt.api.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the data classes that carry a list of attributes.
 */
public abstract class Attributed {

	private List<Attribute> attributes = new ArrayList<Attribute>();

	public List<Attribute> getAttributes() {
		return attributes;
	}

	/**
	 * Returns the first attribute of the given name, null when there is none.
	 */
	public Attribute getAttributeByName(String name) {
		for(Attribute a : attributes) {
			if(name.equals(a.getName()))
				return a;
		}
		return null;
	}

}
