/*
 * Acts as an upgrade helper for a Windows agent. Before a file named eg_agent.jar is installed, it
 * renames the existing jar to eg_agent.jar.old. After the install, it merges the two jars into a
 * temporary jar and moves that over eg_agent.jar, so filePreProcessing must run before
 * filePostProcessing for the same file. At post-install, unless a service query reports RUNNING,
 * it rewrites lib/manifest.txt with a Class-Path built from the jars under agent/lib and launches
 * a batch script, then deletes its own class file. Progress and errors are appended to
 * agent/logs/autoupgrade.log.
 */
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

public class ega_win2012_719_29I implements UpgradeHelper {

	/**
	 * Every path is built by plain concatenation onto this value, so the given install directory
	 * is expected to end with a separator.
	 */
	private String egInstallDir = null;
	private String egAgentAutoUpgradeOut = null;
	public static final String fileSeparator = System.getProperty("file.separator");

	public ega_win2012_719_29I(String installDir) {
		egInstallDir = installDir;
		egAgentAutoUpgradeOut = egInstallDir + "agent" + fileSeparator + "logs" + fileSeparator
				+ "autoupgrade.log";
	}

	@Override
	public void preInstallProcessing() {

	}

	@Override
	public void filePreProcessing(String fullName) {
		// Only the last path component is compared, so any relative path ending in eg_agent.jar,
		// such as "lib/eg_agent.jar", triggers the backup.
		File f = new File(egInstallDir + fullName);
		String name = f.getName();
		if (name.equals("eg_agent.jar")) {
			backupTheFile(fullName);
		}
	}

	@Override
	public void filePostProcessing(String fullName) {
		File f = new File(egInstallDir + fullName);
		String name = f.getName();
		if (name.equals("eg_agent.jar")) {
			updateEgAgentJar();
		}
	}

	private void backupTheFile(String fullName) {
		File oldfilename = new File(egInstallDir + fullName);
		File destName = new File(egInstallDir + fullName + ".old");
		// renameTo reports failure by returning false rather than throwing; if it fails, no .old
		// jar exists and the later merge logs that and stops.
		if (oldfilename.renameTo(destName)) {
			writeToAgentAutoUpgradeLog("", "", "Has been renamed to " + destName.toString());
		} else {
			writeToAgentAutoUpgradeLog("ERROR", "ega_win2012_719_29I:backupTheFile()",
					"Could not rename existing "
							+ oldfilename);
			writeToAgentAutoUpgradeLog("ERROR", "ega_win2012_719_29I:backupTheFile()",
					"Please manually update the file " + oldfilename);
		}
	}

	/**
	 * Each call opens the log in append mode, writes one line and closes it, so no handle is held
	 * between calls. The line is type, a space, then msg and msg2 joined directly; with empty type
	 * and msg it begins with a single space.
	 */
	private synchronized void writeToAgentAutoUpgradeLog(String type, String msg, String msg2) {
		// Write to autoupgrade.log
		PrintWriter pw;
		try {
			pw = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut, true));
		} catch (Exception e) {
			System.err.println("writeToAgentAutoUpgradeLog: Cannot open log file ");
			return; // Can't write to file
		}

		String line = type + " " + msg + msg2;
		pw.println(line);
		pw.close();
	}

	private void updateEgAgentJar() {

		try {
			String filename = egInstallDir + "lib" + fileSeparator
					+ "eg_agent_tmp.jar";
			File tmpJar = new File(filename);
			// FileOutputStream truncates this file later anyway, so any earlier temp jar content
			// is overwritten.
			if (tmpJar.exists() == false) {
				tmpJar.createNewFile();
			}
			
			File oldIC = new File(egInstallDir + "lib" + fileSeparator + "eg_agent.jar.old");	
	
			// Without the backup there is nothing to merge, and the newly installed eg_agent.jar
			// is left as it is.
			if (oldIC.exists() == false ) {
				
				writeToAgentAutoUpgradeLog("ERROR", "ega_win2012_719_29I:addICTestsToAgentJar()", "  eg_agent.jar.old does not exist" );
				writeToAgentAutoUpgradeLog("ERROR", "ega_win2012_719_29I:addICTestsToAgentJar()", "  eg_agent.jar.old does not exist" );
				return;
			}
			JarInputStream icStr = new JarInputStream(new FileInputStream(egInstallDir + "lib" + fileSeparator +"eg_agent.jar"));
			// Used as a set of entry names from the new jar that still need to be written; key and
			// value are the same string.
			Hashtable entries = new Hashtable();
			JarEntry je;
			while ((je = icStr.getNextJarEntry()) != null) {
				String name = je.getName();
				entries.put(name, name);
				icStr.closeEntry();
			}
			icStr.close();
			
			// Carry over entries of the old jar that the new jar lacks, plus all *_ex.class entries
			JarInputStream oldICStr = new JarInputStream(new FileInputStream(egInstallDir + "lib" + fileSeparator +"eg_agent.jar.old"));
			// JarInputStream hides the manifest from getNextJarEntry, so the new jar's manifest is
			// handed to the output here.
			FileOutputStream tmpOut = new FileOutputStream(tmpJar);
			JarOutputStream newIC = icStr.getManifest() == null ? new JarOutputStream(tmpOut) : new JarOutputStream(tmpOut, icStr.getManifest());
			JarEntry jarEntry;
			// Example: old jar holds A.class and B_ex.class, new jar holds B_ex.class and C.class.
			// This loop writes A.class and the old B_ex.class, and the loop below writes only
			// C.class.
			while ((jarEntry = oldICStr.getNextJarEntry()) != null) {
				String name = jarEntry.getName();
				// An *_ex.class name present in both jars is written here with the old bytes and
				// taken out of entries, so the loop below does not write it again.
				if (name.endsWith("_ex.class") || entries.get(name) == null) {
					entries.remove(name);
					// A fresh entry carrying only the name is created, so the source entry's other
					// attributes are not copied.
					newIC.putNextEntry(new JarEntry(name));
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					// read returns -1 at the end of the current entry, so each copy stops at that
					// entry's boundary, 1024 bytes at a time.
					while ((bytesRead = oldICStr.read(buffer, 0, buffer.length)) != -1) {
						newIC.write(buffer, 0, bytesRead);
					}
					oldICStr.closeEntry();
					newIC.closeEntry();
				}
			}
			oldICStr.close();

			// Every entry of the new eg_agent.jar that the loop above did not write is appended
			// after the carried-over ones.
			JarInputStream newestICStr = new JarInputStream(new FileInputStream(egInstallDir + "lib" + fileSeparator +"eg_agent.jar"));
			while ((jarEntry = newestICStr.getNextJarEntry()) != null) {
				String name = jarEntry.getName();
				// Names missing here were either never in the new jar or were already written from
				// the old jar.
				if (entries.get(name) == null)
					continue;
				newIC.putNextEntry(new JarEntry(name));
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				
				while ((bytesRead = newestICStr.read(buffer, 0, buffer.length)) != -1) {
					newIC.write(buffer, 0, bytesRead);
				}
				newestICStr.closeEntry();
				newIC.closeEntry();
			}
			newestICStr.close();
			newIC.close();
			
			// The merged temp jar only replaces eg_agent.jar after its stream is closed; if the
			// rename fails, the temp jar stays and the eg_agent.jar.old backup is kept.
			File agentJar = new File(egInstallDir + "lib" + fileSeparator + "eg_agent.jar");
			// The boolean result of delete is appended to the message, so the log shows whether
			// the old jar was removed.
			writeToAgentAutoUpgradeLog("", "", "deleting eg_agent.jar file....." + agentJar.delete());
			if (tmpJar.renameTo(agentJar)) {
				writeToAgentAutoUpgradeLog("", "", "Newly created eg_agent_tmp.jar has been renamed to eg_agent.jar");
				// The backup is removed only after the rename succeeds.
				writeToAgentAutoUpgradeLog("", "", "deleting eg_agent_old.jar file....." + oldIC.delete());
			}
			
			
				
		} catch (InterruptedIOException iioe) {
			writeToAgentAutoUpgradeLog("ERROR", "ega_win2012_719_29I:addICTestsToAgentJar()", iioe.toString());
		} catch (FileNotFoundException fnfe) {
			writeToAgentAutoUpgradeLog("ERROR", "ega_win2012_719_29I:addICTestsToAgentJar()", fnfe.toString());
		} catch (IOException ioe) {
			writeToAgentAutoUpgradeLog("ERROR", "ega_win2012_719_29I:addICTestsToAgentJar()", ioe.toString());
		}
	}

	private void executeCommand(String command) {
		try {
			// exec starts the process without waiting for it or reading its output, so the script
			// may still be running when this returns.
			Runtime.getRuntime().exec(command);
		} catch (Exception e) {
			e.printStackTrace();
			writeToAgentAutoUpgradeLog("ERROR", "ega_win2012_719_29I:executeCommand()",
					e.toString());
		}
	}

	@Override
	public void postInstallProcessing() {
		if(isNetFlowServiceRunning()== false) {
			updateManifest();
			// The install directory is used both to locate the script and as its argument.
			executeCommand("cmd.exe /c " + egInstallDir
					+ "/bin/updatepatch.bat " + egInstallDir);
		} else {
			writeToAgentAutoUpgradeLog("", "", "This agent is used for NetFlow monitoring. Update is not performed at this time to remove log4j. Please wait for the next agent update.:" );
		}
		File f = new File(egInstallDir + "ega_win2012_719_29I.class");
		if (f.exists()) 
			f.delete();
		// This line is logged whether or not the file existed or the delete succeeded.
		writeToAgentAutoUpgradeLog("", "", "Deleted helper class ega_win2012_719_29I.class");
	}

	public void removeFile(String f) {
		File file = null;
		try {
			file = new File(f);
			// The boolean result of delete is ignored; exceptions only print a stack trace.
			if (file != null && file.exists())
				file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the manifest.txt file entries under ./lib path
	 */
	private void updateManifest() {
		String agentDirectoryName = "agent";

		// Entries are written relative to the lib directory; for example, agent/lib/x/y.jar
		// becomes ../agent/lib/x/y.jar.
		String pathRelativeToLib = "../" + agentDirectoryName + "/lib/";

		String agentLibPath = egInstallDir + "/lib/";

		OutputStreamWriter fw = null;
		try {
			String allEntries = this.buildClassPath(pathRelativeToLib, egInstallDir + "/agent/lib/", "");
			// trim strips the leading space and the trailing CRLF and space of the last entry. A
			// fixed jar is then appended on the same line.
			allEntries = allEntries.trim();
			allEntries = allEntries + " ../agent/lib/ngdbc.jar";

			fw = new OutputStreamWriter(new FileOutputStream(agentLibPath + "manifest.txt"), "UTF-8");
			// Each entry after the first follows a CRLF and a space, which the manifest format
			// reads as a continuation line. For a.jar and b.zip, this gives "../agent/lib/a.jar",
			// a CRLF, then "  ../agent/lib/b.zip ../agent/lib/ngdbc.jar".
			fw.write("Class-Path: " + allEntries + "\r\n");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (Exception e) { // ignore exceptions.
			}
		}
	}// updateManifest ends

	/**
	 * Builds the complete library path using classpath including nested
	 * directories ending with jars or zips from the given input directory path
	 */
	public String buildClassPath(String pathRelativeToLibPath, String jarDirectoryPath,
			String inputClassPath) {
		File libDir = new File(jarDirectoryPath);

		// listFiles returns null for a missing or unreadable directory, and the accumulated string
		// is then returned unchanged. Entry order follows whatever listFiles returns.
		File[] files = libDir.listFiles();
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					String name = files[i].getName();
					String lowerName = name.toLowerCase();
					// Extensions match case-insensitively, but the name keeps its original case in
					// the path.
					if (lowerName.endsWith(".jar") || lowerName.endsWith(".zip")) {

						String pathRelativeToLib = pathRelativeToLibPath;

						if (pathRelativeToLib.endsWith("/")) {
							pathRelativeToLib = pathRelativeToLib + name;
						} else {
							pathRelativeToLib = pathRelativeToLib + "/" + name;
						}

						inputClassPath = inputClassPath + " " + pathRelativeToLib + "\r\n ";
					}
				} else if (files[i].isDirectory()) {
					String name = files[i].getName();
					if (name.endsWith("/") == false) {
						name = name + "/";
					}
					// Recursion passes the accumulated string through, so nested directories add
					// their jars in the order they are visited.
					inputClassPath = buildClassPath(pathRelativeToLibPath + name, jarDirectoryPath + name,
							inputClassPath);
				}
			}
		}

		return inputClassPath;
	}// buildClassPath ends
	
	/**
	 * Replaces non-overlapping literal matches from left to right. Null arguments or an empty
	 * pattern return the input. Example: replace("aaa", "aa", "b") appends "b", resumes at index
	 * 2, finds no match and appends "a", giving "ba".
	 */
	public String replace(String aInput, String aOldPattern, String aNewPattern) {
        if (aInput == null || aOldPattern == null || aOldPattern.length() == 0 || aNewPattern == null) {
            return aInput;
        }
        int lastIndex = 0;
        int begin = 0;
        // The capacity estimate leaves room for up to 16 replacements that lengthen the text.
        StringBuilder result = new StringBuilder(aInput.length()+16*
                Math.max(aNewPattern.length()-aOldPattern.length(), 0));
        begin = aInput.indexOf(aOldPattern, lastIndex);
        if (begin < 0) {
            return aInput;
        }
        int inputlen = aInput.length();
        int oldPatternLength = aOldPattern.length();
        while (begin >= 0) {
            result.append(aInput, lastIndex, begin).append(aNewPattern);
            lastIndex = begin + oldPatternLength;
            begin =  aInput.indexOf(aOldPattern, lastIndex);
        }

        result.append(aInput, lastIndex, inputlen);
        return result.toString();
    }
	
	/**
	 * Any exception leaves the result false, so the manifest update and script then proceed.
	 */
	private boolean isNetFlowServiceRunning(){
		boolean hasService = false;
		String query = "sc query eGNetFlowAgent";
		
		try{
			EgUtilities egutil = EgUtilities.createInstance();
		    ArrayList list = egutil.getExecOutputLines(query);
		    
		     if(list != null && list.size() > 0) {
		        // The first element of the output is treated as the list of output lines itself.
		        list = (ArrayList) list.get(0);
			}
		    int size = 0;
		    if(list != null)
		        size = list.size();
		     for(int x = 0; x < size; x++) {
		        String line = (String)list.get(x);
		        
		        if(line == null || line.trim().length() == 0)
		            continue;
		        line = line.trim();
		        if(line.toUpperCase().startsWith("STATE")) {
		            // The check is > 0 rather than >= 0 because a line starting with STATE cannot
		            // have RUNNING at index 0.
		            if(line.toUpperCase().indexOf("RUNNING")>0) {
		                hasService = true;
		                break;
		            }
		        }
		        else {
		            continue;
		        }
		    }
		
		}catch(Exception exp) {
		    exp.printStackTrace();
		}
		return hasService;
	}
}
