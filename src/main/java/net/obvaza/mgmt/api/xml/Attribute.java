package net.obvaza.mgmt.api.xml;

/**
 * A named value; mapvalue is the display text the value maps to.
 */
public class Attribute {

	private String name;
	private String value;
	private String mapvalue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getMapvalue() {
		return mapvalue;
	}

	public void setMapvalue(String mapvalue) {
		this.mapvalue = mapvalue;
	}

}
