import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs headless, so Tester's dialogs and viewExcel end in HeadlessException. The workbook lands
 * in the working folder under Tester's install path, as it does on Linux.
 */
public class TesterTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void dataFileBecomesWorkbook() throws Exception
	{
		File data = folder.newFile("data.txt");
		FileOutputStream out = new FileOutputStream(data);
		// The newline leaves the last Sales cell as "7.5\n", which still becomes numeric because
		// Double.parseDouble ignores surrounding whitespace.
		out.write(("TesterTest.xls\u00FESales\u00FDRegion\u00FCUnits\u00FDNorth and South-East\u00FC120\u00FDWest\u00FC7.5\n"
			+ "\u00FECustomers\u00FDCustomer\u00FDCaf\u00E9").getBytes("ISO-8859-1"));
		out.close();
		File workbookFile = new File("c:\\Program Files\\Sample Vendor\\TesterTest.xls");
		try{
			Tester.main(new String[]{data.getPath()});
		}
		catch(HeadlessException exc){
		}
		try{
			HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(workbookFile));
			assertEquals(2, workbook.getNumberOfSheets());
			Sheet sales = workbook.getSheet("Sales");
			assertEquals("Units", sales.getRow(0).getCell(1).getStringCellValue());
			assertEquals("North and South-East", sales.getRow(1).getCell(0).getStringCellValue());
			assertEquals(7.5, sales.getRow(2).getCell(1).getNumericCellValue(), 0);
			// Column 0 holds long text while column 2 is empty, so only column 0 should be
			// widened.
			assertTrue(sales.getColumnWidth(0) > sales.getColumnWidth(2));
			assertEquals("Caf\u00E9", workbook.getSheet("Customers").getRow(1).getCell(0).getStringCellValue());
			workbook.close();
		}
		finally{
			// Deleted in finally so a failed assertion leaves no workbook behind.
			workbookFile.delete();
		}
	}

	@Test(expected = HeadlessException.class)
	public void noArgumentReachesTheReadFileDialog()
	{
		Tester.main(new String[0]);
	}
}
