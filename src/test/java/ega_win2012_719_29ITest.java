/*
 * Exercises the upgrade helper against a fresh temporary install folder for each test, checking
 * its log messages and the files it leaves behind. It covers backing up and merging the agent jar,
 * building the class path, the string and file helpers, and post-install processing with and
 * without a NetFlow service marker. The jar, file and read helpers all build paths by appending
 * names to the install prefix.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ega_win2012_719_29ITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String install;
	private ega_win2012_719_29I helper;

	@Before
	public void setUp() {
		// The trailing separator is needed because the helper and these tests join paths by plain
		// string concatenation.
		install = tmp.getRoot() + File.separator;
		// The helper's log goes to agent/logs and the patch script lives in bin, so these folders
		// must exist before any call.
		for (String dir : new String[] { "lib", "agent/lib/extra", "agent/logs", "bin" }) {
			new File(install + dir).mkdirs();
		}
		helper = new ega_win2012_719_29I(install);
	}

	private File file(String name, String text) throws Exception {
		return Files.write(new File(install + name).toPath(), text.getBytes("UTF-8")).toFile();
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(install + name).toPath()), "UTF-8");
	}

	private static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	/** Writes a jar of entry names, each followed by its content. */
	private void jar(String name, String... entries) throws Exception {
		JarOutputStream out = new JarOutputStream(new FileOutputStream(install + name));
		// Entries must come in name and content pairs; an odd count reads past the end at
		// entries[i + 1] and throws.
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new JarEntry(entries[i]));
			out.write(entries[i + 1].getBytes("UTF-8"));
		}
		out.close();
	}

	private Map<String, String> entries(String name) throws Exception {
		Map<String, String> entries = new HashMap<String, String>();
		JarInputStream in = new JarInputStream(new FileInputStream(install + name));
		// readAllBytes here reads only the current entry, so each name maps to its own content.
		for (JarEntry entry; (entry = in.getNextJarEntry()) != null;) {
			entries.put(entry.getName(), new String(in.readAllBytes(), "UTF-8"));
		}
		in.close();
		return entries;
	}

	/** Lays out agent/lib and returns the class path entries it should give. */
	private Set<String> agentLibrary() throws Exception {
		// notes.txt is laid out so the class path can be checked to leave out files that are not
		// jars or zips, and extra/three.jar checks that subfolders are walked.
		file("agent/lib/one.jar", "");
		file("agent/lib/two.zip", "");
		file("agent/lib/extra/three.jar", "");
		file("agent/lib/notes.txt", "");
		return set("../agent/lib/one.jar", "../agent/lib/two.zip", "../agent/lib/extra/three.jar");
	}

	@Test
	public void filePreProcessingBacksUpTheAgentJarOnly() throws Exception {
		// Before the jar exists, the call must only log errors, not throw.
		helper.filePreProcessing("lib/eg_agent.jar");
		String log = read("agent/logs/autoupgrade.log");
		assertTrue(log.contains("ERROR ega_win2012_719_29I:backupTheFile()Could not rename existing"));
		assertTrue(log.contains("ERROR ega_win2012_719_29I:backupTheFile()Please manually update the file"));

		file("lib/eg_agent.jar", "old");
		file("lib/other.jar", "other");
		// Any file other than the agent jar must be left in place.
		helper.filePreProcessing("lib/other.jar");
		helper.filePreProcessing("lib/eg_agent.jar");
		assertEquals("old", read("lib/eg_agent.jar.old"));
		assertFalse(new File(install + "lib/eg_agent.jar").exists());
		assertEquals("other", read("lib/other.jar"));
		assertTrue(read("agent/logs/autoupgrade.log").contains("Has been renamed to " + install + "lib/eg_agent.jar.old"));
	}

	@Test
	public void agentJarUpdateMergesTheOldJarIntoTheNewOne() throws Exception {
		// Worked case: A is taken from the new jar, B_ex keeps its old content, C exists only in
		// the old jar and is carried over, and D exists only in the new jar and is added.
		jar("lib/eg_agent.jar", "com/x/A.class", "oldA", "com/x/B_ex.class", "oldB", "com/x/C.class", "oldC");
		helper.filePreProcessing("lib/eg_agent.jar");
		jar("lib/eg_agent.jar", "com/x/A.class", "newA", "com/x/B_ex.class", "newB", "com/x/D.class", "newD");
		helper.filePostProcessing("lib/eg_agent.jar");
		assertEquals(Map.of("com/x/A.class", "newA", "com/x/B_ex.class", "oldB", "com/x/C.class", "oldC",
				"com/x/D.class", "newD"), entries("lib/eg_agent.jar"));
		// After the merge, neither the backup nor the temporary jar may remain.
		assertFalse(new File(install + "lib/eg_agent.jar.old").exists());
		assertFalse(new File(install + "lib/eg_agent_tmp.jar").exists());
	}

	@Test
	public void agentJarUpdateWithoutBackupKeepsTheInstalledJar() throws Exception {
		jar("lib/eg_agent.jar", "com/x/A.class", "newA");
		helper.filePostProcessing("lib/eg_agent.jar");
		assertTrue(read("agent/logs/autoupgrade.log")
				.contains("ERROR ega_win2012_719_29I:addICTestsToAgentJar()  eg_agent.jar.old does not exist"));
		assertEquals(Map.of("com/x/A.class", "newA"), entries("lib/eg_agent.jar"));
	}

	@Test
	public void buildClassPathListsJarsAndZipsOfEverySubfolder() throws Exception {
		Set<String> expected = agentLibrary();
		String classPath = helper.buildClassPath("../agent/lib/", install + "agent/lib/", "");
		assertEquals(expected, set(classPath.trim().split("\\s+")));
		// When the folder is missing, the third argument comes back unchanged.
		assertEquals("in", helper.buildClassPath("../agent/lib/", install + "missing/", "in"));
	}

	@Test
	public void replaceSwapsEveryOccurrence() {
		assertEquals("x-x-x", helper.replace("ab-ab-ab", "ab", "x"));
		assertEquals("abc", helper.replace("abc", "z", "x"));
		// A null or empty search string leaves the text as it was.
		assertEquals("abc", helper.replace("abc", null, "x"));
		assertEquals("abc", helper.replace("abc", "", "x"));
	}

	@Test
	public void removeFileDeletesAnExistingFile() throws Exception {
		File f = file("lib/other.jar", "other");
		helper.removeFile(f.getPath());
		assertFalse(f.exists());
		// Removing a file that is already gone must not throw.
		helper.removeFile(f.getPath());
	}

	@Test
	public void postInstallWritesTheManifestAndRunsThePatchWhileNetFlowIsStopped() throws Exception {
		Set<String> expected = agentLibrary();
		// ngdbc.jar is expected in the class path even though no such file is created.
		expected.add("../agent/lib/ngdbc.jar");
		// The script touches "$1/patched", so the marker file appears only if the script runs with
		// the install folder as its first argument.
		file("bin/updatepatch.bat", "touch \"$1/patched\"");
		File helperClass = file("ega_win2012_719_29I.class", "");
		helper.postInstallProcessing();
		Manifest manifest = new Manifest(new FileInputStream(install + "lib/manifest.txt"));
		assertEquals(expected, set(manifest.getMainAttributes().getValue("Class-Path").trim().split("\\s+")));
		File mark = new File(install + "patched");
		// The script may finish after postInstallProcessing returns, so the test polls for up to
		// 50 × 100 ms, or 5 seconds.
		for (int i = 0; i < 50 && !mark.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(mark.exists());
		assertFalse(helperClass.exists());
	}

	@Test
	public void postInstallDefersTheUpdateWhileNetFlowRuns() throws Exception {
		// A file named eGNetFlowAgent under SC_SERVICES makes the helper treat NetFlow as running;
		// finally removes it so other tests are not affected.
		File service = new File(System.getenv("SC_SERVICES"), "eGNetFlowAgent");
		service.getParentFile().mkdirs();
		service.createNewFile();
		try {
			file("bin/updatepatch.bat", "touch \"$1/patched\"");
			File helperClass = file("ega_win2012_719_29I.class", "");
			helper.postInstallProcessing();
			assertTrue(read("agent/logs/autoupgrade.log").contains("This agent is used for NetFlow monitoring."));
			assertFalse(new File(install + "lib/manifest.txt").exists());
			assertFalse(helperClass.exists());
			// Waiting one second checks that the patch is not started late either.
			Thread.sleep(1000);
			assertFalse(new File(install + "patched").exists());
		} finally {
			service.delete();
		}
	}
}
