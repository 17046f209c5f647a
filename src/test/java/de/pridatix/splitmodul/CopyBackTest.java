/*
 * Tests CopyBack, which copies a package spread over several diskettes back into a target
 * directory. Diskette changes are simulated by replacing System.in: each <Return> the code reads
 * runs the next queued action, which rewrites the simulated disk directory. Each part file is a
 * space-padded "nnn/mmm" header of Header.HEADER_SIZE bytes followed by a slice of the data. The
 * cases are parts inserted out of order, a file without a header, a missing target, a write error,
 * and cancelling in window mode.
 */
package de.pridatix.splitmodul;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import de.pridatix.xkm.Header;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopyBackTest {

	@TempDir
	Path dir;

	/**
	 * Saved here so zurueck can restore the real standard input after each test.
	 */
	private final InputStream m_stdin = System.in;

	/** Vor jedem <Return> an der Konsole wird die naechste Diskette eingelegt */
	private void disketten(Deque<Runnable> einlegen) {
		System.setIn(new InputStream() {
			@Override
			public int read() {
				// Once the queue is empty, reads report end of input, so code waiting for another
				// disk sees no more <Return>.
				if (einlegen.isEmpty())
					return -1;
				einlegen.poll().run();
				return '\n';
			}

			@Override
			public int read(byte[] b, int off, int len) {
				int c = read();
				if (c < 0)
					return -1;
				b[off] = (byte) c;
				return 1;
			}
		});
	}

	private Runnable lege(Path disk, String sName, byte[] inhalt) {
		return () -> {
			try {
				// Clears the directory first, so only the file of the current disk is present.
				for (File f : disk.toFile().listFiles())
					f.delete();
				Files.write(disk.resolve(sName), inhalt);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
	}

	/**
	 * For example, teil("001/002", daten, 0, 2000) gives 2016 bytes: "001/002" padded with spaces
	 * to 16 bytes, then daten[0..2000).
	 */
	private static byte[] teil(String sKopf, byte[] daten, int von, int bis) {
		byte[] b = new byte[Header.HEADER_SIZE + bis - von];
		byte[] kopf = String.format("%-" + Header.HEADER_SIZE + "s", sKopf).getBytes();
		System.arraycopy(kopf, 0, b, 0, Header.HEADER_SIZE);
		System.arraycopy(daten, von, b, Header.HEADER_SIZE, bis - von);
		return b;
	}

	@AfterEach
	void zurueck() {
		System.setIn(m_stdin);
	}

	@Test
	void kopiertPaketVonZweiDiskettenZurueck() throws Exception {
		Path disk = Files.createDirectory(dir.resolve("disk"));
		Path ziel = Files.createDirectory(dir.resolve("ziel"));
		byte[] daten = new byte[3000];
		new Random(3).nextBytes(daten);
		byte[] teil1 = teil("001/002", daten, 0, 2000);
		byte[] teil2 = teil("002/002", daten, 2000, 3000);

		Deque<Runnable> einlegen = new ArrayDeque<>();
		// Three inserts: disk 2 when disk 1 is expected, then 1, then 2. The assertion on an empty
		// queue shows that all three were requested.
		einlegen.add(lege(disk, "Paket.XKM.002", teil2)); // falsche Reihenfolge: wird erneut verlangt
		einlegen.add(lege(disk, "Paket.XKM.001", teil1));
		einlegen.add(lege(disk, "Paket.XKM.002", teil2));
		disketten(einlegen);

		CopyBack copyBack = new CopyBack(disk.toString(), ziel.toString(), false, false);
		assertEquals(CopyBack.COPYBACK_NOERROR, copyBack.perform(null));
		assertEquals(0, einlegen.size());
		// The copies keep their headers, so each target file equals its whole part.
		assertArrayEquals(teil1, Files.readAllBytes(ziel.resolve("Paket.XKM.001")));
		assertArrayEquals(teil2, Files.readAllBytes(ziel.resolve("Paket.XKM.002")));

		String sZusammen = dir.resolve("Paket.XKM").toString();
		// FileConcat drops HEADER_SIZE bytes at the start of each part and none at the end, which
		// restores the original 3000 bytes.
		assertEquals(0, new FileConcat(ziel.toString(), "Paket.XKM", 999, sZusammen, false, Header.HEADER_SIZE, 0).perform());
		assertArrayEquals(daten, Files.readAllBytes(Path.of(sZusammen)));
	}

	@Test
	void dateiOhneKopf() throws Exception {
		Path disk = Files.createDirectory(dir.resolve("disk"));
		Path ziel = Files.createDirectory(dir.resolve("ziel"));
		Deque<Runnable> einlegen = new ArrayDeque<>();
		einlegen.add(lege(disk, "Paket.XKM.001", "ohne Kopf, nur Daten".getBytes()));
		disketten(einlegen);

		// The content does not start with a valid "nnn/mmm" header, so the header error is
		// returned and nothing is copied.
		assertEquals(CopyBack.COPYBACK_HEADERERROR, new CopyBack(disk.toString(), ziel.toString(), false, false).perform(null));
		assertEquals(0, ziel.toFile().list().length);
	}

	@Test
	void zielFehltOderQuelleOhneVerzeichnis() throws Exception {
		Path disk = Files.createDirectory(dir.resolve("disk"));
		Deque<Runnable> einlegen = new ArrayDeque<>();
		einlegen.add(lege(disk, "Paket.XKM.001", teil("001/001", new byte[10], 0, 10)));
		disketten(einlegen);

		// A missing target directory gives ZIELVERZEICHNIS without creating it; the temp directory
		// still holds only "disk". A bare file name as the source gives the same code.
		assertEquals(CopyBack.COPYBACK_ZIELVERZEICHNIS, new CopyBack(disk.toString(), dir + "/neu", false, false).perform(null));
		assertEquals(List.of("disk"), List.of(dir.toFile().list()));
		assertEquals(CopyBack.COPYBACK_ZIELVERZEICHNIS, new CopyBack("Paket.XKM.001", dir + "/neu", false, false).perform(null));
	}

	@Test
	void schreibfehlerBeimSchliessen() throws Exception {
		Path disk = Files.createDirectory(dir.resolve("disk"));
		Path ziel = Files.createDirectory(dir.resolve("ziel"));
		// The target name links to /dev/full, where writes fail for lack of space, so the copy
		// must report COPYBACK_WHILECOPY. This needs a Linux system.
		Files.createSymbolicLink(ziel.resolve("Paket.XKM.001"), Path.of("/dev/full")); // Platte voll
		Deque<Runnable> einlegen = new ArrayDeque<>();
		einlegen.add(lege(disk, "Paket.XKM.001", teil("001/001", new byte[100], 0, 100)));
		disketten(einlegen);

		assertEquals(CopyBack.COPYBACK_WHILECOPY, new CopyBack(disk.toString(), ziel.toString(), false, false).perform(null));
	}

	@Test
	void leereErsteDisketteImFensterLaesstAbbrechen() throws Exception {
		Path disk = Files.createDirectory(dir.resolve("disk"));
		Path ziel = Files.createDirectory(dir.resolve("ziel"));
		// The dialogs are answered OK first and Cancel second. With the window flag set and an
		// empty disk, the expected messages are "empty", then "insert disk 1", and the cancel
		// yields USERQUIT.
		Dialoge dialoge = new Dialoge(JOptionPane.OK_OPTION, JOptionPane.CANCEL_OPTION);

		CopyBack copyBack = new CopyBack(disk.toString(), ziel.toString(), false, true);
		// The preemptive timeout fails the test instead of hanging if a dialog is never answered.
		assertEquals(CopyBack.COPYBACK_USERQUIT, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> copyBack.perform(null)));
		assertEquals(List.of("Die Diskette ist leer", "Bitte legen Sie die 1. Diskette ins Laufwerk"), dialoge.m_meldungen);
	}
}
