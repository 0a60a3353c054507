/*
 * Plain name holder that, unlike Project, carries no attribute list.
 */
package net.obvaza.mgmt.api.xml;

public class Customer {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
