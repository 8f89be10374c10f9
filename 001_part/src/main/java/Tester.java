/*
 * Reads the file named by the first argument into one string and passes it, with a fixed
 * application path, through GENEXCEL_POI's static steps in order; a missing file or any exception
 * is reported in a Swing error dialog.
 */
import UNIBASE_REPORTING.GENEXCEL.GENEXCEL_POI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

public class Tester
{
	public static void main(String args[])
	{
		// Supplying one element keeps args[0] indexable for the check below when no argument is
		// given.
		if (args.length == 0) args = new String[]{""};
		if (!new File(args[0]).exists()){
			JOptionPane.showMessageDialog(null, "Unable to Read File - " + args[0], "Read File Error", JOptionPane.ERROR_MESSAGE);
		}
		else{
			try{
				
				String processString = readData(args[0]);
				String appPath = "c:\\Program Files\\Sample Vendor\\";
				
				// The steps run in this fixed order after prepareBuild receives the text.
				GENEXCEL_POI.prepareBuild(appPath, null, processString);
				GENEXCEL_POI.createWorksheets();
				GENEXCEL_POI.createColumns();
				GENEXCEL_POI.createRows();
				GENEXCEL_POI.populateData();
				GENEXCEL_POI.autoFit();
				GENEXCEL_POI.finalizeBuild();
				GENEXCEL_POI.viewExcel();
			}
			catch(Exception exc){
				JOptionPane.showMessageDialog(null, "Error - " + exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	private static String readData(String fileName) throws Exception
	{
		String 					processString = "";
		FileInputStream 		fs = null;
		BufferedReader 			in = null;
		String 					line;
		try{
			fs = new FileInputStream(new File(fileName));
			in = new BufferedReader(new InputStreamReader(fs, "iso-8859-1"));
			line = in.readLine();
			while (line != null){
				// Lines are joined with no separator, so the file's line breaks are dropped.
				processString += line;
				line = in.readLine();
			}
			in.close();
			fs.close();
			return processString;		
		}
		catch(Exception exc){
			if (in != null){
				in.close();
			}
			if (fs != null){
				fs.close();
			}
			// Only the message is carried on, so the original exception type and stack trace are
			// lost.
			throw new Exception(exc.getMessage());
		}
	}
}
