/*
 * Tests splitting a file into numbered parts and joining them back with FileConcat. The cases are
 * a full round trip, a file small enough to stay whole, a split that would need too many parts, a
 * missing source in both classes, and joining while skipping bytes at the head and tail of each
 * part.
 */
package de.pridatix.splitmodul;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSplitTest {

	@TempDir
	Path dir;

	@Test
	void splittetInTeileUndFuegtSieWiederZusammen() throws Exception {
		byte[] daten = new byte[250];
		new Random(2).nextBytes(daten);
		Path quelle = Files.write(dir.resolve("Test.XKM"), daten);
		Path teile = Files.createDirectory(dir.resolve("teile"));

		// 250 bytes at 100 per part give parts .001 and .002 of 100 bytes and .003 of 50, and the
		// source is deleted.
		assertEquals(0, new FileSplit(quelle.toString(), teile.toString(), 100, true).perform());
		assertFalse(Files.exists(quelle));
		assertEquals(100, Files.size(teile.resolve("Test.XKM.001")));
		assertEquals(100, Files.size(teile.resolve("Test.XKM.002")));
		assertEquals(50, Files.size(teile.resolve("Test.XKM.003")));

		String sZiel = dir.resolve("zusammen.XKM").toString();
		// Joining restores the data, and with the last argument true the parts are removed
		// afterwards.
		assertEquals(0, new FileConcat(teile.toString(), "Test.XKM", 999, sZiel, true).perform());
		assertArrayEquals(daten, Files.readAllBytes(Path.of(sZiel)));
		assertEquals(0, teile.toFile().list().length);
	}

	@Test
	void kleineDateiBleibtGanz() throws Exception {
		Path quelle = Files.write(dir.resolve("klein.XKM"), new byte[100]);
		Path teile = Files.createDirectory(dir.resolve("teile"));

		// Exactly 100 bytes fit into one part, so there is no split: the result is 0, the source
		// stays, and no parts are written.
		assertEquals(0, new FileSplit(quelle.toString(), teile.toString(), 100, true).perform());
		assertTrue(Files.exists(quelle));
		assertEquals(0, teile.toFile().list().length);
	}

	@Test
	void mehrAls999TeileBehaeltQuelle() throws Exception {
		Path quelle = Files.write(dir.resolve("gross.XKM"), new byte[1000]);
		Path teile = Files.createDirectory(dir.resolve("teile"));

		// 1000 bytes at 1 byte each would need 1000 parts, one more than the three-digit suffixes
		// .001 to .999 hold; code 5 is expected and the source is kept.
		assertEquals(5, new FileSplit(quelle.toString(), teile.toString(), 1, true).perform());
		assertTrue(Files.exists(quelle));
	}

	@Test
	void fehlendeQuelleGibtFehler() throws Exception {
		Path teile = Files.createDirectory(dir.resolve("teile"));
		// Both classes return 2 for a missing source, and FileConcat creates no target file.
		assertEquals(2, new FileSplit(dir.resolve("fehlt.XKM").toString(), teile.toString(), 1000, true).perform());
		String sZiel = dir.resolve("P.XKM").toString();
		assertEquals(2, new FileConcat(dir.resolve("fehlt") + "/", "P.XKM", 999, sZiel, false).perform());
		assertFalse(Files.exists(Path.of(sZiel)));
	}

	@Test
	void fileConcatUeberspringtKopfUndEnde() throws Exception {
		Files.write(dir.resolve("p.001"), "KOPFabcEN".getBytes());
		Files.write(dir.resolve("p.002"), "KOPFdefEN".getBytes());
		Files.write(dir.resolve("p.003"), "KOPFghiEN".getBytes());
		File ziel = dir.resolve("p").toFile();

		// Each part loses 4 head bytes ("KOPF") and 2 tail bytes ("EN"). With at most 2 parts,
		// p.003 is ignored, giving "abc" + "def". With the last argument false the parts stay.
		assertEquals(0, new FileConcat(dir.toString(), "p", 2, ziel.getPath(), false, 4, 2).perform());
		assertEquals("abcdef", Files.readString(ziel.toPath()));
		assertTrue(Arrays.asList(dir.toFile().list()).contains("p.001"));
	}
}
