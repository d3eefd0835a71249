/*
 * Sets one key in a properties-style lax file. execute resolves the file's path, backs the file up
 * into backupDir, and rebuilds its text in memory line by line, replacing the first line that
 * defines the key or appending the key at the end. Only then does it overwrite the file. undo
 * relies on the laxFilename and backupLaxFile that a successful execute leaves behind, and puts
 * the backup back in place.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

import org.apache.commons.lang.Validate;

public class SetLaxPropertyCommand extends AbstractCommand {
	
	private static final long serialVersionUID = -8167346706082466681L;

	/**
	 * Resolved on the first execute from parameter 0 and the version, then reused by later
	 * executes and by undo.
	 */
	private String laxFilename;
	
	/**
	 * Unique copy of the lax file made before any change; undo restores from it.
	 */
	private File backupLaxFile;
	private File backupDir;

	public SetLaxPropertyCommand() {
		this.commandParameters = createNewCommandParameters();
	}
	
	/**
	 * Fills the three parameters from parameterValues and vim, then rejects a null backup
	 * directory before storing it.
	 */
	public SetLaxPropertyCommand(String[] parameterValues, File fileBackupDIr, String vim) throws CommandException {
		this();
		populateCommandParameters(parameterValues, vim);
		Validate.notNull(fileBackupDIr, fStrings[4]);
		backupDir = fileBackupDIr;
	}

	@Override
	public void validateParameters() throws CommandException {
		// Each of the three parameters (file, key, value) must be non-null and non-empty.
		for (int i = 0; i < getNumberOfParametersExpected(); i++) {
			checkParameterFieldIsNotNullOrEmpty(commandParameters, i);
		}
	}

	@Override
	public void execute() throws CommandException {
		validateParameters();
		
		PrintWriter bw = null;
		BufferedReader br = null;
		
		File file = null;
		
		try {
			if(laxFilename == null){
				laxFilename = UpdateUtils.getAbsoluteFilename(commandParameters[0].getValue(), getVersion());
			}
			file = FileUtils.getFixedPath(laxFilename);
			Parameters.checkDirectory(file, fStrings[15]);
			
			// The backup is taken before the file is read, so undo has the unmodified text even if
			// the rewrite later fails.
			backupLaxFile =  FileUtils.createUniqueFile(backupDir, null);
			FileUtils.copy(file, backupLaxFile);
			
									br = new BufferedReader(new FileReader(laxFilename));
			String line = null;
			CharArrayWriter caw = new CharArrayWriter();
			bw = new PrintWriter(caw);
			boolean propertySet = false;
			while ((line = br.readLine()) != null) {
				// Each line is parsed on its own as a tiny Properties source, so "key=value",
				// "key: value" and "key value" all match, while comment or blank lines load
				// nothing and are copied as they are.
				ByteArrayInputStream bais = new ByteArrayInputStream(line.getBytes());
				Properties p = new Properties();
				try{
					p.load(bais);
					// propertySet limits the change to the first matching line; any later lines
					// with the same key are copied unchanged.
					if(p.containsKey(commandParameters[1].getValue()) && !propertySet){
						p.setProperty(commandParameters[1].getValue(), commandParameters[2].getValue());
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						try{
							// store writes a date comment line before the escaped "key=value"
							// line, and println adds one more line break after that text.
							p.store(baos,null);
							bw.println(baos.toString());
							propertySet = true;
						}
						finally{
							try{ baos.close(); } catch(Exception ex){}
							baos = null;
						}
					}
					else{
						bw.println(line);
					}
				}
				finally{
					try{ bais.close(); } catch(Exception ex){}
					bais = null;
				}
			}
			// The key was not found in any line, so it is appended as a new entry at the end.
			if(!propertySet){
				Properties p = new Properties();
				p.setProperty(commandParameters[1].getValue(), commandParameters[2].getValue());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try{
					p.store(baos,null);
					bw.println(baos.toString());
					propertySet = true;
				}
				finally{
					try{ baos.close(); } catch(Exception ex){}
					baos = null;
				}
			}
			
			try{ bw.close(); } catch(Exception ex){}
			bw = null;
			
			// The file is opened for writing only after the whole new text has been built, so a
			// failure while reading leaves the file untouched.
			char[] data = caw.toCharArray();
			bw = new PrintWriter(new FileWriter(file));
			try{
				bw.print(data);
			}
			finally{
				try{ bw.close(); } catch(Exception ex){}
				bw = null;
			}
			executed = true;
		} catch (Exception e) {
			try{
				if(bw != null){
					bw.close();
				}
			}
			catch(Exception ioe){}
			// The message names the key, the value and the lax file parameter; executed stays
			// false, so undo will not restore anything after this.
			throw new CommandException(fStrings[13] + commandParameters[1].getValue() + fStrings[1] + commandParameters[2].getValue() + fStrings[14] + commandParameters[0].getValue(), e);
		}
		finally{
			try{
				if(br != null){
					br.close();
				}
			}
			catch(Exception ex){}
			br = null;
		}

	}

	@Override
	public void undo() throws CommandException {
		// Nothing to restore unless execute finished.
		if (!executed) {
			return;
		}
		File file = FileUtils.getFixedPath(laxFilename);
		try {
			// A rename is tried first; if it fails, the backup is copied over the file instead. If
			// the backup is missing, nothing happens.
			if (backupLaxFile.exists() && !backupLaxFile.renameTo(file)){
				FileUtils.copy(backupLaxFile, file);
			}
		} catch (Exception e) {
			throw new CommandException(fStrings[3] + commandParameters[0].getValue() + fStrings[2] + commandParameters[1].getValue() + fStrings[1] + commandParameters[2].getValue() + "", e);
		}
	}

	@Override
	public String getName() {
		return fStrings[0];
	}

	@Override
	public int getNumberOfParametersExpected() {
		return 3;
	}

	@Override
	protected CommandParameter[] createNewCommandParameters() {
		CommandParameter[] cp = new CommandParameter[getNumberOfParametersExpected()];
		 // The file and value parameters each get a list of %...% tokens; the key gets none.
		 cp[0] = new CommandParameter(fStrings[12],    new String[]{fStrings[9], fStrings[11], fStrings[8]});
		 cp[1] = new CommandParameter(fStrings[7],     null);
		 cp[2] = new CommandParameter(fStrings[6],     new String[]{fStrings[5], fStrings[9], fStrings[11], fStrings[8], fStrings[10]});
		return cp;
	}
	
//################# Fields for String Encryption  ################//
	
	
	private static final String[] fStrings;
	static { 
		// the message texts
		fStrings = new String[] {
			"SetLaxProperty",
			" to ",
			": could not undo property ",
			"Could not restore lax file ",
			"backup directory",
			"%BASE_DIRECTORY%",
			"PropertyValue",
			"PropertyKey",
			"%EXE_PATH%",
			"%INSTALLATION_DIRECTORY%",
			"%DOWNLOAD_DIRECTORY%",
			"%INSTALLATION_DIRECTORY_ONLINE%",
			"LaxFile",
			"Could not set property ",
			" in lax file ",
			"lax file" };
	}
	
	private static String recon(String temp) {
		 char[] ac = temp.toCharArray();
		   for(int i = 0; i < ac.length; i++) {
		     switch(i % 5) {
		       case 0: ac[i] ^= 0x10;break;
		       case 1: ac[i] ^= 0x5;break;
		       case 2: ac[i] ^= 0x37;break;
		       case 3: ac[i] ^= 0x32;break;
		       default: ac[i] ^= 'e';
		     }
		   }
		   
		   return (new String(ac)).intern();
	} 

}
