/*
 * A task name and billable flag with inherited attributes; the tests store a dash-separated factor
 * string there.
 */
package net.obvaza.mgmt.api.xml;

public class Projecttask extends Attributed {

	private String name;
	private boolean billable;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isBillable() {
		return billable;
	}

	public void setBillable(boolean billable) {
		this.billable = billable;
	}

}
