/*
 * Builds an Excel timesheet from timesheet entries by cloning the template's first sheet once per
 * group of user, month, project and billability. Each new sheet gets header cells from
 * prepareSheetHeader, and each entry becomes one row via putEntriesOnSheet. Cell A1 of each sheet
 * holds a running entry counter: it is set to 0 by the header step, incremented per row, read
 * again by the totals loop in createTimesheet and then cleared. The finished workbook is streamed
 * into a DataHandler.
 */
package net.obvaza.DocBuilder;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;

import net.obvaza.mgmt.api.xml.Attribute;
import net.obvaza.mgmt.api.xml.TimesheetEntry;
import net.obvaza.mgmt.api.xml.User;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.examples.html.ToHtml;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DocBuilder {

	private final Logger logger = LogManager.getLogger(DocBuilder.class);

	public static void main(String[] args) {

		DocBuilder b = new DocBuilder();
		b.createTimesheet(new ArrayList<TimesheetEntry>(),null);

	}

	/**
	 * Uses the template from the DataHandler, or a fixed local file when it is null; returns null
	 * if the workbook is encrypted, unreadable or badly formatted.
	 */
	public DataHandler createTimesheet(List<TimesheetEntry> list, DataHandler template) {
		XSSFWorkbook wb;
		try {
			if(template != null)
				wb = new XSSFWorkbook(template.getInputStream());
			else 
				wb = new XSSFWorkbook(new File("c:/temp/timesheettest.xlsx"));
			// With this policy, row.getCell returns a blank cell instead of null, which getCell
			// below depends on.
			wb.setMissingCellPolicy(Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);

			wb.getSheetAt(0);
			HashMap<Integer, XSSFSheet> users = new HashMap<Integer, XSSFSheet>();

			/** 
			 * Sort the list of Timesheet Entries by date
			 */
			Comparator<? super TimesheetEntry> comparator = new Comparator<TimesheetEntry>() {
				@Override
				public int compare(TimesheetEntry o1, TimesheetEntry o2) {
					return o1.getDate().compareTo(o2.getDate());
				}

			};
			// Sorts the caller's list in place, so rows within each sheet come out in date order.
			list.sort(comparator);

			for(TimesheetEntry e : list) {

				User u = e.getUser();
				String hash = "";
				//user does not fit on a sheet name, we need just last or first name
				String username = u.getName().replace('*', ' ');
				// Example: "Lastname, Firstname Middle" has 26 characters and a comma, so it is
				// cut to "Lastname"; shorter names or names without a comma are kept whole.
				if(username.length()>18  && username.contains(",")) { //longer than 18 characters
					username = username.substring(0, username.indexOf(','));
				}
				String id = "";
				String isBillable = "B";
				if(!e.getProjecttask().isBillable())
					isBillable = "NB";
				String yr = String.valueOf(e.getDate().get(GregorianCalendar.YEAR)).substring(2);
				id += username + " ";
				// Month is zero-based in GregorianCalendar, hence +1; id takes the form "<name>
				// <month>-<two-digit year>_<B or NB>".
				id += (e.getDate().get(GregorianCalendar.MONTH)+1)	+ "-" + yr;
				id += "_" + isBillable;
				String addhash = username + "(" + e.getUser().getId() + "P" + e.getProject().getId() + ")";
				// Adding the user and project ids makes the key tell apart groups that share a
				// name and month; entries with equal keys go to the same sheet.
				int hashcode = (addhash + id).hashCode();

				//set the sheet based on hashcode and sheetname
				XSSFSheet currentsheet = null;
				// First day of the entry's month, written as the sheet's start date.
				Date d = getDate(e.getDate());
				if(users.containsKey(hashcode)) {
					currentsheet = users.get(hashcode);
				}
				else {
					//need to add a new sheet
					try {
						String size = String.valueOf(users.size());
						// Prefixing the current map size keeps sheet names distinct, e.g. the
						// third new group gets "2_" in front.
						id = size + "_" + id; //make sure this is a unique key for the table
						// cloneSheet throws IllegalArgumentException when it rejects the name;
						// that entry is then logged and skipped.
						currentsheet = wb.cloneSheet(0, id);

						//get the opportunity ID, for OTL append the SAP_Oracle attribute
						String oppId = e.getProject().getAttributeByName("OpportunityId").getValue();
						// For the value "OTL" in any case, the project's SAP_Oracle attribute
						// value is appended.
						if(oppId.equalsIgnoreCase("OTL"))
							oppId += e.getProject().getAttributeByName("SAP_Oracle").getValue();
					
						prepareSheetHeader(currentsheet, oppId, e.getCustomer().getName(), d, 
								u.getName().replace('*',  ' '), e.getProject().getName());

						if(e.getProjecttask().isBillable())
							currentsheet.setTabColor(new XSSFColor(Color.green));
						else
							currentsheet.setTabColor(new XSSFColor(Color.red));

						users.put(hashcode, currentsheet);
					} catch (IllegalArgumentException e2) {
						logger.error("The workbook already contains a sheet named '" + id + "' hash is '" + hash + "'.");
						for(int i : users.keySet()) {
							logger.debug("Key '"+i+"', value '"+users.get(i).getSheetName()+"'");
						}
						continue;
					}
				}
				currentsheet = putEntriesOnSheet(currentsheet, e);	
			}
			// The template sheet is removed only when at least one clone exists, so the loop below
			// never sees it in that case.
			if(wb.getNumberOfSheets() >1)
				wb.removeSheetAt(0); //removes template sheet
			
			//Now add the totals formulas
			for(Sheet s : wb) {
				XSSFSheet worksheet = (XSSFSheet)s;
				// After n entries, the data sits in 1-based rows 11 to 10+n and the totals go on
				// the next row. Example: n=3 puts the total at row 14 summing I11:I13, then I15 =
				// I14 and I16 = I15/F16. The template's total rows must exist at these offsets, or
				// getRow returns null.
				int index = (int) getCell(worksheet, "A1").getNumericCellValue();
				if(index >0) {

					int row = firstindex + index;
					XSSFCell totalhours = worksheet.getRow(row).getCell(8);
					totalhours.setCellFormula("sum(i11:i" + row + ")");
					totalhours = worksheet.getRow(row).getCell(6);
					totalhours.setCellFormula("sum(g11:g" + row + ")");
					totalhours = worksheet.getRow(row+1).getCell(8);
					totalhours.setCellFormula("sum(i" + (row+1) + ")");
					totalhours = worksheet.getRow(row+2).getCell(8);
					totalhours.setCellFormula("i" + (row+2) + "/f" + (row+3));
				}
				getCell(worksheet, "A1").setCellValue(""); //clear the counter
			}	
			// Evaluating every formula stores cached results, so readers that do not recalculate
			// still see the totals.
			wb.getCreationHelper()
				.createFormulaEvaluator()
				.evaluateAll();
			XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
			wb.setActiveSheet(0);
			
			//write the document to a data stream and return it
			final PipedOutputStream out = new PipedOutputStream();
			final InputStream in = new PipedInputStream(out);

			new Thread( new Runnable() {
				public void run() {
					try {
						wb.write(out);
						out.close();
					} catch (IOException e) {
							e.printStackTrace();
					}
				}
			}).start();
			DataSource ds = new ByteArrayDataSource(in, "application/octet-stream");
			// Closes the template; revert, as close would save the built workbook into the template file.
			wb.getPackage().revert();
			DataHandler dh = new DataHandler(ds);
			// At debug level, a copy of the output is also written to a fixed local file.
			if(logger.isDebugEnabled())
				try (OutputStream debug = new FileOutputStream(new File("c:/temp/timesheet_m.xlsx"))) {
					dh.writeTo(debug);
				}
			return dh;
		} catch (EncryptedDocumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Renders the workbook as complete HTML with POI's ToHtml and writes it to a fixed local file.
	 */
	private void convertExceltoPDF(Workbook wb){
		StringBuffer sb = new StringBuffer();
		ToHtml toHtml = ToHtml.create(wb, sb);
		toHtml.setCompleteHTML(true);
		try {
			toHtml.printPage();
			FileWriter writer = new FileWriter(new File("c:/temp/timesheet.html"));
			writer.write(sb.toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first of the calendar's month. The month is zero-padded for parseYYYYMMDDDate,
	 * e.g. March becomes "YYYY/03/01".
	 */
	private Date getDate(GregorianCalendar calendar) {
		String month = String.valueOf(calendar.get(GregorianCalendar.MONTH)+1);
		if(month.length()<2)
			month = "0" + month;
		Date d = DateUtil.parseYYYYMMDDDate(calendar.get(GregorianCalendar.YEAR)
				+ "/" + month +"/01");
		return d;
	}

	/**
	 * First data index row
	 */
	int firstindex = 10;

	/**
	 * Appends the Entries to the Sheet
	 */
	private XSSFSheet putEntriesOnSheet(final XSSFSheet sheet, TimesheetEntry e) {
		// Requires a sheet that already went through prepareSheetHeader, so that A1 holds a
		// numeric counter, and an entry with a date.
		if(null == sheet) throw new NullPointerException();
		if(e.getDate() == null || e.getDate().getTime() == null) throw new NullPointerException();
		int i = (int) getCell(sheet, "A1").getNumericCellValue();
		int row = firstindex + i;
		if(i>0) {
			// The first entry fills template row index 10 itself. Each later entry copies that row
			// to the next index so its formatting repeats, with a fixed height of 30 points.
			CopyRow.copyRow(sheet.getWorkbook(), sheet, firstindex, row);
			sheet.getRow(row).setHeightInPoints(30.0f);
		}
		// Converts the zero-based index to the 1-based row number that A1-style addresses use.
		row++;
		Date date = e.getDate().getTime();
		getCell(sheet, "B"+row).setCellValue(date);
		String username = "";
		if(e.getUser() != null)
			username = e.getUser().getName().replace('*', ' ');
		String description = e.getProjecttask().getName();
		String timetypeid = "";
		Attribute a = e.getAttributeByName("timetypeid");
		if(a != null)
			timetypeid = a.getMapvalue();
		// This value is dereferenced outside the try, so a missing attribute ends the call with an
		// exception.
		String factors = e.getProjecttask().getAttributeByName("OTL_LBR_Mult__c").getValue();
		double factor = 1f;
		if(factors == null || factors.length() == 0)
			factor = 1f;
		else {
			// The factor string holds up to three "-" separated values. Time type 13 picks the
			// first, 15 the second and 14 the third; other types keep 1. A missing time type
			// attribute, more than three tokens or an unparsable number lands in the catch and
			// resets the factor to 1.
			try {
				//factors are given as "-" separated list, picked by time type id
				StringTokenizer st = new StringTokenizer(factors, "-");

				String[] tokens = new String[3];
				int counter = 0;
				while(st.hasMoreTokens()) {
					tokens[counter] = st.nextToken();
					counter++;
				}
				int typeid = Integer.valueOf(a.getValue());
				switch(typeid) {
				case 13:
					factor= Double.valueOf(tokens[0]);
					break;
				case 14:
					factor= Double.valueOf(tokens[2]);
					break;
				case 15:
					factor = Double.valueOf(tokens[1]);
					break;
				}
			} catch (Exception e2) {
				logger.error(e2.getMessage(), e2);
				factor = 1; //on any problem, reset to default
			}
			// The time type label is appended only when a factor string is present.
			description += " (" + timetypeid + ")";
		}
		if(e.getAttributeByName("description") != null && e.getAttributeByName("description").getValue().length()>0)
			description += " " + e.getAttributeByName("description").getValue();
		if(e.getNotes() != null && e.getNotes().length()>0)
			description += ": " + e.getNotes();

		getCell(sheet, "c"+row).setCellValue(description);

		double value = e.getAmount().doubleValue();
		getCell(sheet, "g"+row).setCellType(CellType.NUMERIC);
		getCell(sheet, "g"+row).setCellValue(value);

		if(!e.getProjecttask().isBillable())
			factor = 0;

		getCell(sheet, "h"+row).setCellType(CellType.NUMERIC);
		getCell(sheet, "h"+row).setCellValue(factor);
		getCell(sheet, "i"+row).setCellType(CellType.NUMERIC);
		getCell(sheet, "i"+row).setCellValue(value*factor);

		i++;
		// Stores the new count back in A1 for the next entry and for the totals loop.
		getCell(sheet,"A1").setCellValue(i);
		return sheet;
	}

	private XSSFSheet prepareSheetHeader(XSSFSheet sheet, String opp_id, String customer, Date startdate, String consultant, String projectname) {
		/**
		 * Add project data to worksheet
		 */
		getCell(sheet,"A1").setCellType(CellType.NUMERIC);
		getCell(sheet,"A1").setCellValue(0);
		getCell(sheet,"E6").setCellValue(customer);
		getCell(sheet,"E7").setCellValue(projectname);
		getCell(sheet,"B6").setCellValue(opp_id);
		getCell(sheet,"G20").setCellValue(consultant);
		getCell(sheet,"E8").setCellValue(consultant);
		getCell(sheet,"C6").setCellValue(startdate);
		return sheet;
	}

	/**
	 * Returns the cell at the given address, creating the row if missing.
	 */
	private XSSFCell getCell(XSSFSheet sheet, String address) {
		// Creates the row when it is missing. The null check fails only if the workbook's
		// missing-cell policy does not create blank cells.
		CellAddress ref = new CellAddress(address);
		XSSFRow row = sheet.getRow(ref.getRow());
		if(row == null)
			row = sheet.createRow(ref.getRow());
		XSSFCell cell = row.getCell(ref.getColumn());
		if(null == cell) throw new NullPointerException();
		return cell;
	}

}
