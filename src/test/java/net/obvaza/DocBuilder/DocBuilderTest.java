/*
 * Runs DocBuilder.createTimesheet against the shipped template: helpers build entries, build makes
 * the call and reparses the returned bytes with POI, and cell reads A1-style addresses. The tests
 * cover grouping into sheets, date-ordered rows from row 11, per-row factors and totals, the
 * fallback factor of 1, keeping the template when no sheet is made, the static main's file
 * handling and a null result for a missing template.
 */
package net.obvaza.DocBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import net.obvaza.mgmt.api.xml.Attribute;
import net.obvaza.mgmt.api.xml.Customer;
import net.obvaza.mgmt.api.xml.Project;
import net.obvaza.mgmt.api.xml.Projecttask;
import net.obvaza.mgmt.api.xml.TimesheetEntry;
import net.obvaza.mgmt.api.xml.User;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class DocBuilderTest {

	private static final String TEMPLATE = "src/main/resources/timesheettest.xlsx";

	private static Attribute attribute(String name, String value, String mapvalue) {
		Attribute a = new Attribute();
		a.setName(name);
		a.setValue(value);
		a.setMapvalue(mapvalue);
		return a;
	}

	private static Projecttask task(String name, boolean billable, String factors) {
		Projecttask t = new Projecttask();
		t.setName(name);
		t.setBillable(billable);
		t.getAttributes().add(attribute("OTL_LBR_Mult__c", factors, null));
		return t;
	}

	/** An entry of 8 hours in March 2024 on project 7; timetypeid may be null. */
	private static TimesheetEntry entry(String username, Projecttask task, int day, String timetypeid) {
		User u = new User();
		u.setId(1);
		u.setName(username);
		Customer c = new Customer();
		c.setName("ACME");
		Project p = new Project();
		p.setId(7);
		p.setName("Rollout");
		// OTL here and -42 below are expected to join into the B6 header text OTL-42.
		p.getAttributes().add(attribute("OpportunityId", "OTL", null));
		p.getAttributes().add(attribute("SAP_Oracle", "-42", null));
		TimesheetEntry e = new TimesheetEntry();
		e.setDate(new GregorianCalendar(2024, GregorianCalendar.MARCH, day));
		e.setUser(u);
		e.setCustomer(c);
		e.setProject(p);
		e.setProjecttask(task);
		e.setAmount(new BigDecimal("8"));
		if(timetypeid != null)
			e.getAttributes().add(attribute("timetypeid", timetypeid, "Type" + timetypeid));
		return e;
	}

	private static XSSFWorkbook build(List<TimesheetEntry> entries) throws Exception {
		DataHandler dh = new DocBuilder().createTimesheet(entries,
				new DataHandler(new FileDataSource(TEMPLATE)));
		// Reparsing the returned bytes checks what would be written out, including the cached
		// formula results that getNumericCellValue reads.
		return new XSSFWorkbook(dh.getInputStream());
	}

	/** Whether this process still holds the file open (Linux). */
	private static boolean isOpen(File file) throws Exception {
		// Each entry in /proc/self/fd links to a file this process has open; getCanonicalPath
		// follows the link so it compares with the resolved target.
		for(File fd : new File("/proc/self/fd").listFiles())
			if(fd.getCanonicalPath().equals(file.getCanonicalPath()))
				return true;
		return false;
	}

	private static XSSFCell cell(XSSFSheet sheet, String address) {
		CellReference ref = new CellReference(address);
		// A row the sheet never created makes getRow return null, so this throws
		// NullPointerException.
		return sheet.getRow(ref.getRow()).getCell(ref.getCol());
	}

	@Test
	public void buildsOneSheetPerGroupWithRowsInDateOrderAndTotals() throws Exception {
		Projecttask consulting = task("Consulting", true, "1.5-1.25-2");
		// The Doe entries are passed with days 20, 4 and 12, so row order must come from sorting.
		TimesheetEntry first = entry("Doe*John", consulting, 4, "15");
		first.getAttributes().add(attribute("description", "on site", null));
		first.setNotes("kick-off");
		TimesheetEntry nonBillable = entry("Smith-Johnson, Alexander", task("Training", false, ""), 5, null);
		XSSFWorkbook wb = build(new ArrayList<TimesheetEntry>(Arrays.asList(
				entry("Doe*John", consulting, 20, "14"), first, nonBillable, entry("Doe*John", consulting, 12, "13"))));

		assertEquals(2, wb.getNumberOfSheets());
		XSSFSheet doe = wb.getSheetAt(0);
		// Expected name parts: group index, user name with the asterisk as a space, month-year,
		// then B or NB; the second name is cut at the comma.
		assertEquals("0_Doe John 3-24_B", doe.getSheetName());
		assertEquals("1_Smith-Johnson 3-24_NB", wb.getSheetAt(1).getSheetName());
		// B6 joins the two project attributes, C6 is the first day of the entries' month, E6 to E8
		// hold customer, project and user.
		assertEquals("OTL-42", cell(doe, "B6").getStringCellValue());
		assertEquals(DateUtil.parseYYYYMMDDDate("2024/03/01"), cell(doe, "C6").getDateCellValue());
		assertEquals("ACME", cell(doe, "E6").getStringCellValue());
		assertEquals("Rollout", cell(doe, "E7").getStringCellValue());
		assertEquals("Doe John", cell(doe, "E8").getStringCellValue());
		// G20 moved down by the two inserted rows
		assertEquals("Doe John", cell(doe, "G22").getStringCellValue());
		assertEquals("", cell(doe, "A1").getStringCellValue());

		assertEquals(4, cell(doe, "B11").getDateCellValue().getDate());
		assertEquals(12, cell(doe, "B12").getDateCellValue().getDate());
		assertEquals(20, cell(doe, "B13").getDateCellValue().getDate());
		// Task name, mapped time type in parentheses, description attribute, then notes after a
		// colon; without the last two only the first two remain.
		assertEquals("Consulting (Type15) on site: kick-off", cell(doe, "C11").getStringCellValue());
		assertEquals("Consulting (Type13)", cell(doe, "C12").getStringCellValue());
		// Days 4, 12 and 20 carry types 15, 13 and 14, so with 1.5-1.25-2 type 13 takes the first
		// part, 15 the second and 14 the third.
		double[] factors = {1.25, 1.5, 2};
		for(int i = 0; i < 3; i++) {
			assertEquals(8, cell(doe, "G" + (11 + i)).getNumericCellValue(), 0);
			assertEquals(factors[i], cell(doe, "H" + (11 + i)).getNumericCellValue(), 0);
			assertEquals(8 * factors[i], cell(doe, "I" + (11 + i)).getNumericCellValue(), 0);
		}

		// Totals sit right below the last entry row: hours 8+8+8 = 24, weighted 10+12+16 = 38.
		assertEquals("SUM(G11:G13)", cell(doe, "G14").getCellFormula().toUpperCase());
		assertEquals(24, cell(doe, "G14").getNumericCellValue(), 0);
		assertEquals("SUM(I11:I13)", cell(doe, "I14").getCellFormula().toUpperCase());
		assertEquals(38, cell(doe, "I14").getNumericCellValue(), 0);
		assertEquals(38, cell(doe, "I15").getNumericCellValue(), 0);
		// 38 divided by F16 gives the expected 4.75 only if F16 evaluates to 8.
		assertEquals("I15/F16", cell(doe, "I16").getCellFormula().toUpperCase());
		assertEquals(38 / 8.0, cell(doe, "I16").getNumericCellValue(), 0);

		XSSFSheet smith = wb.getSheetAt(1);
		assertEquals("Training", cell(smith, "C11").getStringCellValue());
		// A non-billable task gets factor 0, so the weighted total at I12, just below the single
		// row, is 0 too.
		assertEquals(0, cell(smith, "H11").getNumericCellValue(), 0);
		assertEquals(0, cell(smith, "I12").getNumericCellValue(), 0);
	}

	@Test
	public void factorFallsBackToOne() throws Exception {
		// All five entries share user, month and billability, so they fill one sheet at rows 11 to
		// 15 by day.
		List<TimesheetEntry> entries = new ArrayList<TimesheetEntry>();
		// Each case must give factor 1: type 16, no type, an unparsable x, four parts instead of
		// three, and no factors at all.
		entries.add(entry("Doe", task("Unknown type", true, "1.5-1.25-2"), 1, "16"));
		entries.add(entry("Doe", task("No type", true, "1.5-1.25-2"), 2, null));
		entries.add(entry("Doe", task("Bad number", true, "x-1.25-2"), 3, "13"));
		entries.add(entry("Doe", task("Four parts", true, "1.5-1.25-2-3"), 4, "13"));
		entries.add(entry("Doe", task("No factors", true, ""), 5, "13"));
		XSSFSheet sheet = build(entries).getSheetAt(0);
		for(int row = 11; row <= 15; row++)
			assertEquals("row " + row, 1, cell(sheet, "H" + row).getNumericCellValue(), 0);
		// With an empty factor string the type text is left out, even though timetypeid 13 is set.
		assertEquals("No factors", cell(sheet, "C15").getStringCellValue());
	}

	@Test
	public void keepsTemplateWhenNoSheetIsMade() throws Exception {
		XSSFWorkbook wb = build(new ArrayList<TimesheetEntry>());
		assertEquals(1, wb.getNumberOfSheets());
		assertEquals("", cell(wb.getSheetAt(0), "A1").getStringCellValue());
		// a name that is no valid sheet name skips its entry
		wb = build(new ArrayList<TimesheetEntry>(Arrays.asList(entry("Doe/John", task("T", true, ""), 1, null))));
		assertEquals(1, wb.getNumberOfSheets());
		assertEquals("", cell(wb.getSheetAt(0), "B11").getStringCellValue());
	}

	@Test
	public void mainWritesTheDefaultTemplateBackWithDebugLogging() throws Exception {
		// main is expected to read the template from here; deleting the output first means only a
		// fresh write passes.
		File dir = new File("c:/temp");
		dir.mkdirs();
		Files.copy(new File(TEMPLATE).toPath(), new File(dir, "timesheettest.xlsx").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		File out = new File(dir, "timesheet_m.xlsx");
		out.delete();
		// Debug level is on only around main; the finally block resets it to ERROR even if main
		// throws.
		Configurator.setLevel(DocBuilder.class.getName(), Level.DEBUG);
		try {
			DocBuilder.main(new String[0]);
		} finally {
			Configurator.setLevel(DocBuilder.class.getName(), Level.ERROR);
		}
		// Both files must be released once main returns.
		assertFalse(isOpen(new File(dir, "timesheettest.xlsx")));
		assertFalse(isOpen(out));
		assertEquals(1, new XSSFWorkbook(out).getNumberOfSheets());
	}

	@Test
	public void missingTemplateFileGivesNull() {
		// A template path that does not exist must yield null rather than an exception.
		assertNull(new DocBuilder().createTimesheet(new ArrayList<TimesheetEntry>(),
				new DataHandler(new FileDataSource(new File("target/no-such-template.xlsx")))));
	}

}
