/*
 * Turns one multivalue string into an .xls workbook through a chain of static calls, from
 * prepareBuild to viewExcel, that share the split attributes, the workbook and the output file.
 * Each step builds on what the one before made, so they must run in that order; populateData, for
 * one, fetches rows with getRow and gets null if createRows has not run. A second prepareBuild
 * replaces all of this shared state.
 */
package UNIBASE_REPORTING.GENEXCEL;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JProgressBar;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Builds an Excel workbook from a multivalue string. Attribute 1 (marks are char 254) is the file
 * name; each further attribute is a worksheet whose values (char 253) are its name, its headings
 * and its data rows, with the cells of a row separated by char 252.
 */
public class GENEXCEL_POI
{
	private static final String		AM = String.valueOf((char)254);
	private static final String		VM = String.valueOf((char)253);
	private static final String		SVM = String.valueOf((char)252);
	private static final int		STEPS = 8;

	private static String 			appPath;
	private static JProgressBar 	progressBar;
	private static String[] 		attributes;
	private static HSSFWorkbook 	workbook;
	private static File 			excelFile;

	public static void prepareBuild(String path, JProgressBar bar, String processString)
	{
		appPath = path;
		progressBar = bar;
		// The limit -1 keeps trailing empty strings, so attribute i stays matched to sheet i - 1.
		attributes = processString.split(AM, -1);
		workbook = new HSSFWorkbook();
		updateProgress(1);
	}

	public static void createWorksheets()
	{
		for (int i = 1; i < attributes.length; i++){
			workbook.createSheet(getValues(i)[0]);
		}
		updateProgress(2);
	}

	public static void createColumns()
	{
		for (int i = 1; i < attributes.length; i++){
			String[] headings = getCells(i, 1);
			Row row = workbook.getSheetAt(i - 1).createRow(0);
			for (int c = 0; c < headings.length; c++){
				row.createCell(c).setCellValue(headings[c]);
			}
		}
		updateProgress(3);
	}

	public static void createRows()
	{
		for (int i = 1; i < attributes.length; i++){
			Sheet sheet = workbook.getSheetAt(i - 1);
			int rowCount = getValues(i).length;
			// Value 2 goes to row 1, directly under the headings in row 0.
			for (int v = 2; v < rowCount; v++){
				sheet.createRow(v - 1);
			}
		}
		updateProgress(4);
	}

	public static void populateData()
	{
		for (int i = 1; i < attributes.length; i++){
			Sheet sheet = workbook.getSheetAt(i - 1);
			int rowCount = getValues(i).length;
			for (int v = 2; v < rowCount; v++){
				String[] cells = getCells(i, v);
				Row row = sheet.getRow(v - 1);
				for (int c = 0; c < cells.length; c++){
					try{
						// Text such as "120" or "7.5" becomes a numeric cell; anything that fails
						// to parse is stored as text.
						row.createCell(c).setCellValue(Double.parseDouble(cells[c]));
					}
					catch(NumberFormatException exc){
						row.createCell(c).setCellValue(cells[c]);
					}
				}
			}
		}
		updateProgress(5);
	}

	public static void autoFit()
	{
		for (int i = 1; i < attributes.length; i++){
			Sheet sheet = workbook.getSheetAt(i - 1);
			// Only heading columns are resized; data past the last heading keeps the default
			// width.
			int columnCount = getCells(i, 1).length;
			for (int c = 0; c < columnCount; c++){
				sheet.autoSizeColumn(c);
			}
		}
		updateProgress(6);
	}

	public static void finalizeBuild() throws Exception
	{
		// The name is appended with no separator, so appPath must end in one.
		excelFile = new File(appPath + attributes[0]);
		FileOutputStream out = new FileOutputStream(excelFile);
		try{
			workbook.write(out);
		}
		finally{
			out.close();
			workbook.close();
		}
		updateProgress(7);
	}

	public static void viewExcel() throws Exception
	{
		Desktop.getDesktop().open(excelFile);
		updateProgress(STEPS);
	}

	private static String[] getValues(int attribute)
	{
		return attributes[attribute].split(VM, -1);
	}

	private static String[] getCells(int attribute, int value)
	{
		String[] values = getValues(attribute);
		// A worksheet with only a name has no value 1, so its headings come back as no cells
		// rather than an exception.
		if (value >= values.length){
			return new String[0];
		}
		return values[value].split(SVM, -1);
	}

	private static void updateProgress(int step)
	{
		if (progressBar != null){
			// Integer division: step 1 shows 12, step 3 shows 37, step 8 shows 100.
			progressBar.setValue(step * 100 / STEPS);
		}
	}
}
