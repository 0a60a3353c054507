/*
 * Mutable bean with no validation: each setter stores its argument as given and each getter
 * returns that same reference, so callers share the calendar, user, customer, project and task
 * objects they pass in. Attributes inherited from Attributed hold per-entry extras such as
 * timetypeid.
 */
package net.obvaza.mgmt.api.xml;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

/**
 * One booking of hours by a user on a project task.
 */
public class TimesheetEntry extends Attributed {

	private GregorianCalendar date;
	private User user;
	private Customer customer;
	private Project project;
	private Projecttask projecttask;
	private String notes;
	/**
	 * Hours booked; BigDecimal keeps decimal input such as 1.5 exact.
	 */
	private BigDecimal amount;

	public GregorianCalendar getDate() {
		return date;
	}

	public void setDate(GregorianCalendar date) {
		this.date = date;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public Projecttask getProjecttask() {
		return projecttask;
	}

	public void setProjecttask(Projecttask projecttask) {
		this.projecttask = projecttask;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

}
