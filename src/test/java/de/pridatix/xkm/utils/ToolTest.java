/*
 * Unit tests for Tool's string, file and date helpers, pinning exact results for edge cases such
 * as short inputs, missing files, existing targets and nested directories.
 */
package de.pridatix.xkm.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolTest {

	@TempDir
	Path dir;

	@Test
	void textHilfen() {
		// Only the last extension is removed, and a name made of a leading dot plus text is
		// returned unchanged.
		assertEquals("a.b", Tool.baseOfFilename("a.b.c"));
		assertEquals(".profile", Tool.baseOfFilename(".profile"));
		// right returns the whole string when it is shorter than the count, and PadRight never
		// truncates a longer string.
		assertEquals("def", Tool.right("abcdef", 3));
		assertEquals("ab", Tool.right("ab", 3));
		assertEquals("ab..", Tool.PadRight("ab", 4, '.'));
		assertEquals("abcde", Tool.PadRight("abcde", 4, '.'));
		// Digits are read from offset 1, so "042" gives 42 and parsing stops at "/". A non-digit
		// at the offset gives -1.
		assertEquals(42, Tool.atoi("x042/7".getBytes(), 1));
		assertEquals(-1, Tool.atoi("x42".getBytes(), 0));
		assertTrue(Tool.isParsableToInt("-12"));
		assertFalse(Tool.isParsableToInt("12a"));
		assertEquals(-1, Tool.pruefeDateinamen("Abr_2024-Q1 \u00e4"));
		assertEquals(1, Tool.pruefeDateinamen("a.b"));
		assertEquals("kurz/name", Tool.shortenFilename("kurz/name", 20));
		assertEquals("sehrla...", Tool.shortenFilename("/pfad/sehrlangername.txt", 10));
		assertEquals("Aerger ueber Groesse", Tool.ersetzeUmlaute("\u00c4rger \u00fcber Gr\u00f6\u00dfe"));
		assertTrue(Tool.endsWithIgnoreCase("Paket.XKM", ".xkm"));
		assertFalse(Tool.endsWithIgnoreCase(null, ".xkm"));
		// A Windows path counts as a directory only with a trailing backslash, and drive A counts
		// as a floppy while C does not.
		assertTrue(Tool.isDirectory("c:\\temp\\"));
		assertFalse(Tool.isDirectory("c:\\temp"));
		assertTrue(Tool.isFloppy("A:\\daten"));
		assertFalse(Tool.isFloppy("c:\\"));
	}

	@Test
	void dateiOperationen() throws Exception {
		String sA = dir.resolve("a.txt").toString();
		String sB = dir.resolve("b.txt").toString();
		assertTrue(Tool.FileWrite(sA, "eins"));
		assertTrue(Tool.FileWrite(sB, "zwei"));
		// FileAppend adds the contents of the second file to the end of the first.
		assertTrue(Tool.FileAppend(sA, sB));
		assertEquals("einszwei", Files.readString(Path.of(sA)));

		String sUnter = dir.resolve("unter").toString();
		assertTrue(Tool.createDirectory(sUnter));
		assertTrue(Tool.FileCopy(sA, sUnter));
		assertEquals("einszwei", Files.readString(Path.of(sUnter, "a.txt")));
		// Moving a file into the directory it already sits in fails and leaves it untouched, while
		// moving to a new name succeeds.
		assertFalse(Tool.FileMove(sA, dir.toString()));
		assertEquals("einszwei", Files.readString(Path.of(sA)));
		assertTrue(Tool.FileMove(sB, sUnter + "/c.txt"));
		assertFalse(new File(sB).exists());
		assertFalse(Tool.FileCopy(sB, sUnter));

		// simpleProtocol appends the text plus a line break.
		assertTrue(Tool.simpleProtocol(sA, "drei"));
		assertEquals("einszweidrei\n", Files.readString(Path.of(sA)));
		assertTrue(Tool.fileAccessable(sA));
		// A missing file in an existing directory counts as accessible and is not created; a
		// missing directory makes the check fail.
		assertTrue(Tool.fileAccessable(sB));
		assertFalse(new File(sB).exists());
		assertFalse(Tool.fileAccessable(dir.resolve("fehlt/x.txt").toString()));

		assertTrue(Tool.deleteFile(sA));
		assertFalse(new File(sA).exists());
		// Deleting a file that is already gone still returns true.
		assertTrue(Tool.deleteFile(sA));

		// initDirectory empties the directory. createDirectory does not create parent directories,
		// and purging a missing directory fails.
		assertTrue(Tool.initDirectory(sUnter));
		assertEquals(0, new File(sUnter).list().length);
		assertFalse(Tool.createDirectory(dir.resolve("x/y").toString()));
		assertFalse(Tool.purgeDirectory(dir.resolve("x").toString()));
	}

	@Test
	void datumUndAblauf() {
		// The date has the form dd.MM.yyyy and the time the form HH:mm:ss.
		assertTrue(Tool.getToday().matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
		assertTrue(Tool.getNow().matches("\\d\\d:\\d\\d:\\d\\d"));
		GregorianCalendar heute = new GregorianCalendar();
		int nJahr = heute.get(GregorianCalendar.YEAR);
		int nMonat = heute.get(GregorianCalendar.MONTH) + 1;
		int nTag = heute.get(GregorianCalendar.DAY_OF_MONTH);
		// outoftime is true for today and for any past date, and false for the same day next year.
		assertTrue(Tool.outoftime(nTag, nMonat, nJahr));
		assertFalse(Tool.outoftime(nTag, nMonat, nJahr + 1));
		assertTrue(Tool.outoftime(31, 12, nJahr - 1));
	}
}
