/*
 * Contract for writing a cell style's colour rules to a Formatter.
 */
package net.obvaza.DocBuilder;

import java.util.Formatter;

import org.apache.poi.ss.usermodel.CellStyle;

public interface HtmlHelper {

	void colorStyles(CellStyle style, Formatter out);

}
