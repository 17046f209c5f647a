/*
 * Tests round trips through the zip helpers in a JUnit temporary directory. A text file is zipped,
 * unzipped and compared byte for byte, then inspected with KbvZipFile for format, entry name,
 * count and suffix. A second test writes a GZIP stream with an automatic suffix and reads it back.
 */
package de.pridatix.xkm.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridatix.common.zip.KbvZipFormat;
import de.pridatix.common.zip.KbvZipOutputStream;
import de.pridatix.xkm.zip.KbvZipFile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipTest {

	@TempDir
	Path dir;

	@Test
	void zipFileUndUnzipFile() throws Exception {
		// 55,000 bytes of repeated text compress well, so the archive can be expected to be
		// smaller than the source.
		byte[] daten = "Abrechnung ".repeat(5000).getBytes();
		Path quelle = Files.write(dir.resolve("abrechnung.txt"), daten);
		String sZip = dir.resolve("abrechnung.txt.zip").toString();
		String sZurueck = dir.resolve("zurueck.txt").toString();

		assertTrue(Tool.zipFile(quelle.toString(), sZip));
		assertTrue(Files.size(Path.of(sZip)) < daten.length);
		assertTrue(Tool.unzipFile(sZip, sZurueck));
		assertArrayEquals(daten, Files.readAllBytes(Path.of(sZurueck)));

		KbvZipFile zipFile = new KbvZipFile(sZip);
		assertEquals(KbvZipFormat.ZIP, zipFile.getFormat());
		// The reported entry name is the archive's own file name, not "abrechnung.txt".
		assertEquals("abrechnung.txt.zip", zipFile.getFirstFilename());
		assertEquals(1, zipFile.countFiles());
		assertEquals(".zip", zipFile.getSuffix());

		// eine unkomprimierte Datei laesst sich nicht entpacken
		assertFalse(Tool.unzipFile(quelle.toString(), sZurueck));
		KbvZipFile plain = new KbvZipFile(quelle.toString());
		// A plain file reports NOZIP, no first filename and a count of -1 rather than 0.
		assertEquals(KbvZipFormat.NOZIP, plain.getFormat());
		assertNull(plain.getFirstFilename());
		assertEquals(-1, plain.countFiles());
	}

	@Test
	void gzipMitAutomatischemSuffix() throws Exception {
		String sBasis = dir.resolve("daten").toString();
		// The setter is called on the class, not on one stream. With it on, the GZIP stream writes
		// to the base path plus ".gz", which is the path opened below.
		KbvZipOutputStream.setAutoSuffix(true);
		try (KbvZipOutputStream zos = new KbvZipOutputStream(sBasis, "daten", KbvZipFormat.GZIP)) {
			zos.write("Inhalt".getBytes());
		}

		KbvZipFile gz = new KbvZipFile(sBasis + ".gz");
		assertEquals(KbvZipFormat.GZIP, gz.getFormat());
		// For GZIP the first filename is the archive path without ".gz".
		assertEquals(sBasis, gz.getFirstFilename());
		assertEquals(1, gz.countFiles());
		assertTrue(Tool.unzipFile(sBasis + ".gz", sBasis));
		assertEquals("Inhalt", Files.readString(Path.of(sBasis)));
	}
}
