import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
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
		install = tmp.getRoot() + File.separator;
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

	/** Lays out agent/lib and returns the class path entries it should give. */
	private Set<String> agentLibrary() throws Exception {
		file("agent/lib/one.jar", "");
		file("agent/lib/two.zip", "");
		file("agent/lib/extra/three.jar", "");
		file("agent/lib/notes.txt", "");
		return set("../agent/lib/one.jar", "../agent/lib/two.zip", "../agent/lib/extra/three.jar");
	}

	@Test
	public void filePreProcessingBacksUpTheAgentJarOnly() throws Exception {
		helper.filePreProcessing("lib/eg_agent.jar");
		String log = read("agent/logs/autoupgrade.log");
		assertTrue(log.contains("ERROR ega_win2012_719_29I:backupTheFile()Could not rename existing"));
		assertTrue(log.contains("ERROR ega_win2012_719_29I:backupTheFile()Please manually update the file"));

		file("lib/eg_agent.jar", "old");
		file("lib/other.jar", "other");
		helper.filePreProcessing("lib/other.jar");
		helper.filePreProcessing("lib/eg_agent.jar");
		assertEquals("old", read("lib/eg_agent.jar.old"));
		assertFalse(new File(install + "lib/eg_agent.jar").exists());
		assertEquals("other", read("lib/other.jar"));
		assertTrue(read("agent/logs/autoupgrade.log").contains("Has been renamed to " + install + "lib/eg_agent.jar.old"));
	}

	@Test
	public void buildClassPathListsJarsAndZipsOfEverySubfolder() throws Exception {
		Set<String> expected = agentLibrary();
		String classPath = helper.buildClassPath("../agent/lib/", install + "agent/lib/", "");
		assertEquals(expected, set(classPath.trim().split("\\s+")));
		assertEquals("in", helper.buildClassPath("../agent/lib/", install + "missing/", "in"));
	}

	@Test
	public void replaceSwapsEveryOccurrence() {
		assertEquals("x-x-x", helper.replace("ab-ab-ab", "ab", "x"));
		assertEquals("abc", helper.replace("abc", "z", "x"));
		assertEquals("abc", helper.replace("abc", null, "x"));
		assertEquals("abc", helper.replace("abc", "", "x"));
	}

	@Test
	public void removeFileDeletesAnExistingFile() throws Exception {
		File f = file("lib/other.jar", "other");
		helper.removeFile(f.getPath());
		assertFalse(f.exists());
		helper.removeFile(f.getPath());
	}

	@Test
	public void postInstallWritesTheManifestAndRunsThePatchWhileNetFlowIsStopped() throws Exception {
		Set<String> expected = agentLibrary();
		expected.add("../agent/lib/ngdbc.jar");
		file("bin/updatepatch.bat", "touch \"$1/patched\"");
		File helperClass = file("ega_win2012_719_29I.class", "");
		helper.postInstallProcessing();
		Manifest manifest = new Manifest(new FileInputStream(install + "lib/manifest.txt"));
		assertEquals(expected, set(manifest.getMainAttributes().getValue("Class-Path").trim().split("\\s+")));
		File mark = new File(install + "patched");
		for (int i = 0; i < 50 && !mark.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(mark.exists());
		assertFalse(helperClass.exists());
	}

	@Test
	public void postInstallDefersTheUpdateWhileNetFlowRuns() throws Exception {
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
			Thread.sleep(1000);
			assertFalse(new File(install + "patched").exists());
		} finally {
			service.delete();
		}
	}
}
