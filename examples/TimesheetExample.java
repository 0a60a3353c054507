/*
 * Static helpers assemble the beans bottom-up: attribute fills an Attribute, user and task wrap it
 * into User and Projecttask, and entry gives each TimesheetEntry its own Customer and Project plus
 * a timetypeid attribute. main collects three entries, hands the list and a DataHandler over the
 * template file to DocBuilder.createTimesheet, and reads the returned DataHandler twice, once to
 * save it and once to reopen it as a workbook. Both file paths are relative to the working
 * directory.
 */
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import net.obvaza.DocBuilder.DocBuilder;
import net.obvaza.mgmt.api.xml.Attribute;
import net.obvaza.mgmt.api.xml.Customer;
import net.obvaza.mgmt.api.xml.Project;
import net.obvaza.mgmt.api.xml.Projecttask;
import net.obvaza.mgmt.api.xml.TimesheetEntry;
import net.obvaza.mgmt.api.xml.User;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds a timesheet for two people from the shipped template, writes timesheet.xlsx and
 * prints its sheet names.
 */
public class TimesheetExample {

	static Attribute attribute(String name, String value, String mapvalue) {
		Attribute a = new Attribute();
		a.setName(name);
		a.setValue(value);
		a.setMapvalue(mapvalue);
		return a;
	}

	static User user(int id, String name) {
		User u = new User();
		u.setId(id);
		u.setName(name);
		return u;
	}

	static Projecttask task(String name, boolean billable, String factors) {
		Projecttask t = new Projecttask();
		t.setName(name);
		t.setBillable(billable);
		// The factor string is stored as a plain attribute value; the tests feed it as
		// dash-separated parts such as 1.5-1.25-2.
		t.getAttributes().add(attribute("OTL_LBR_Mult__c", factors, null));
		return t;
	}

	static TimesheetEntry entry(User user, Projecttask task, int day, String hours, String notes) {
		Customer c = new Customer();
		c.setName("ACME Corp.");
		Project p = new Project();
		p.setId(7);
		p.setName("Warehouse rollout");
		p.getAttributes().add(attribute("OpportunityId", "OPP-4711", null));
		TimesheetEntry e = new TimesheetEntry();
		// Calendar months are zero-based, so the MARCH constant is used rather than the number 3.
		e.setDate(new GregorianCalendar(2024, GregorianCalendar.MARCH, day));
		e.setUser(user);
		e.setCustomer(c);
		e.setProject(p);
		e.setProjecttask(task);
		e.setAmount(new BigDecimal(hours));
		e.setNotes(notes);
		e.getAttributes().add(attribute("timetypeid", "15", "Overtime"));
		return e;
	}

	public static void main(String[] args) throws Exception {
		User doe = user(1, "Doe John");
		User roe = user(2, "Roe*Jane");
		Projecttask consulting = task("Consulting", true, "1.5-1.25-2");
		Projecttask training = task("Internal training", false, "");
		List<TimesheetEntry> entries = new ArrayList<TimesheetEntry>();
		// Added out of date order (day 12 before day 4); the tests expect the rows sorted by date.
		entries.add(entry(doe, consulting, 12, "6", "Stock counting"));
		entries.add(entry(doe, consulting, 4, "8", "Kick-off"));
		entries.add(entry(roe, training, 5, "4", null));

		DataHandler template = new DataHandler(new FileDataSource("src/main/resources/timesheettest.xlsx"));
		DataHandler timesheet = new DocBuilder().createTimesheet(entries, template);
		try(OutputStream out = new FileOutputStream("timesheet.xlsx")) {
			timesheet.writeTo(out);
		}
		try(XSSFWorkbook wb = new XSSFWorkbook(timesheet.getInputStream())) {
			for(Sheet s : wb)
				System.out.println(s.getSheetName());
		}
	}

}
