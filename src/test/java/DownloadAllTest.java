/*
 * Tests for DownloadAll, which restores named files from a zip backup. Each test builds an archive
 * in a temporary folder holding files.xml, backup.xml and entries stored under content hashes. It
 * then runs main with the archive path, given either as an argument or typed on standard input.
 * Finally it checks that a folder named after the archive, beside it, holds the files under their
 * recorded names. Other tests call parseFileXML and cleanUp directly, and restore() puts back the
 * standard streams after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadAllTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Saved before any test swaps them, so that restore() can reinstate the real console.
	 */
	private final InputStream in = System.in;
	private final PrintStream out = System.out;

	/**
	 * Two records share the name a.txt with different hashes, to exercise duplicate naming; the
	 * "." record is expected to produce no file.
	 */
	private static final String FILES_XML = "<files>" + file("ab1111", "a.txt") + file("ab2222", "b.txt")
			+ file("ab3333", "a.txt") + file("cd4444", ".") + file("cd5555", "course.xml") + "</files>";
	// name and content of each entry; a null content makes a folder entry
	private static final String[] COURSE = {"files/", null, "files/ab/", null, "files/ab/ab1111", "A",
			"files/ab/ab2222", "B", "files/ab/ab3333", "A2", "files/cd/", null, "files/cd/cd4444", "dot",
			"files/cd/cd5555", "C", "course/", null, "course/course.xml", "<course/>"};

	@After
	public void restore() {
		System.setIn(in);
		System.setOut(out);
	}

	private static String file(String hash, String name) {
		return "<file><contenthash>" + hash + "</contenthash><filename>" + name + "</filename></file>";
	}

	//write "my dir/b.mbz" holding files.xml, backup.xml and the given entries
	private File backup(String filesXml, String... entries) throws IOException {
		// The space in the folder name checks that paths containing spaces are handled.
		File mbz = new File(tmp.newFolder("my dir"), "b.mbz");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mbz))) {
			zip.putNextEntry(new ZipEntry("files.xml"));
			zip.write(filesXml.getBytes());
			zip.putNextEntry(new ZipEntry("backup.xml"));
			zip.write("<backup/>".getBytes());
			// Entries come in name/content pairs, so the varargs length must be even or entries[i
			// + 1] goes out of bounds.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				if (entries[i + 1] != null)
					zip.write(entries[i + 1].getBytes());
			}
		}
		return mbz;
	}

	//the folder holds exactly the restored files of COURSE
	private void assertRestored(File mbz) throws IOException {
		Map<String, String> found = new TreeMap<String, String>();
		// Only the top level of folder "b" is read, so any leftover subdirectory would make
		// readAllBytes throw and fail the test.
		for (File f : new File(mbz.getParent(), "b").listFiles())
			found.put(f.getName(), new String(Files.readAllBytes(f.toPath())));
		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("a.txt", "A");
		expected.put("b.txt", "B");
		// The second a.txt (hash ab3333, content A2) must get the "(Copy1)_" prefix. course.xml
		// must hold the hashed content "C", not the "<course/>" backup entry.
		expected.put("(Copy1)_a.txt", "A2");
		expected.put("course.xml", "C");
		assertEquals(expected, found);
	}

	@Test
	public void restoresFromArgument() throws IOException {
		File mbz = backup(FILES_XML, COURSE);
		DownloadAll.main(new String[]{mbz.getPath()});
		assertRestored(mbz);
	}

	@Test
	public void promptsUntilPathExists() throws IOException {
		File mbz = backup(FILES_XML, COURSE);
		// The first typed line names a missing archive and the second the real one, so exactly one
		// retry is needed.
		String typed = new File(mbz.getParent(), "missing b.mbz") + "\n" + mbz + "\n";
		System.setIn(new ByteArrayInputStream(typed.getBytes()));
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		DownloadAll.main(new String[0]);
		// Splitting with limit -1 keeps trailing pieces, so 2 pieces means the message was printed
		// exactly once.
		assertEquals(2, printed.toString().split("does not exists!", -1).length);
		assertRestored(mbz);
	}

	@Test
	public void parseSelectsRecordsByName() throws IOException {
		File xml = tmp.newFile("files.xml");
		Files.write(xml.toPath(), FILES_XML.getBytes());
		ArrayList<String> hashes = new ArrayList<String>();
		for (DownloadAll.FilePair fp : new DownloadAll().parseFileXML(xml.getPath(), "a.txt"))
			hashes.add(fp.contenthash + " " + fp.filename);
		// Only records whose filename equals the argument are kept, in document order.
		assertEquals("[ab1111 a.txt, ab3333 a.txt]", hashes.toString());
	}

	@Test
	public void writesNothingOutsideFolder() throws IOException {
		// Both a "../" record name and a "../" zip entry point above the output folder; the file
		// there must keep its content, while the ordinary a.txt is still restored.
		File mbz = backup("<files>" + file("ab1111", "a.txt") + file("ab1111", "../escape.txt") + "</files>",
				"files/", null, "files/ab/", null, "files/ab/ab1111", "A", "../outside.txt", "x");
		File outside = new File(mbz.getParent(), "outside.txt");
		Files.write(outside.toPath(), "keep".getBytes());
		DownloadAll.main(new String[]{mbz.getPath()});
		assertEquals("keep", new String(Files.readAllBytes(outside.toPath())));
		assertFalse(new File(mbz.getParent(), "escape.txt").exists());
		assertTrue(new File(mbz.getParent(), "b/a.txt").exists());
	}

	@Test
	public void cleanUpGoesOnPastUndeletableFile() throws Exception {
		File base = tmp.newFolder("b");
		File locked = new File(base, "files/ab/ab1111");
		locked.getParentFile().mkdirs();
		locked.createNewFile();
		File other = tmp.newFile("b/backup.xml");
		// immutable, so that even root cannot delete it
		new ProcessBuilder("chattr", "+i", locked.getPath()).inheritIO().start().waitFor();
		try {
			// Paths are relative to base; "files/" names the folder that holds the locked file.
			new DownloadAll().cleanUp(base.getPath(), new ArrayList<String>(Arrays.asList("files/", "backup.xml")));
		} finally {
			// Clearing the flag in finally lets TemporaryFolder delete the tree even if cleanUp
			// throws.
			new ProcessBuilder("chattr", "-i", locked.getPath()).inheritIO().start().waitFor();
		}
		// backup.xml comes after the undeletable file in the list, so its removal shows cleanUp
		// carried on.
		assertFalse(other.exists());
	}
}
