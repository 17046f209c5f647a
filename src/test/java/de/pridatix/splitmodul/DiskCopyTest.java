/*
 * Tests DiskCopy, which writes package files from a source directory to a disk directory. Console
 * prompts are answered through a replaced System.in, and window prompts by Dialoge. The cases are
 * a successful copy that is checked and then removed from the source, a missing or empty source,
 * cancelling at the console when the disk already holds a file, and a hardware error in window
 * mode without reading the console.
 */
package de.pridatix.splitmodul;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import de.pridatix.xkm.gui.XKMGUIThread;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskCopyTest {

	@TempDir
	Path dir;

	private final InputStream m_stdin = System.in;

	@BeforeEach
	void eingabe() {
		// jede Frage wird mit <Return> beantwortet
		System.setIn(new ByteArrayInputStream("\n\n\n\n".getBytes()));
	}

	@AfterEach
	void zurueck() {
		System.setIn(m_stdin);
	}

	@Test
	void kopiertAufDisketteUndPrueftSie() throws Exception {
		Path quelle = Files.createDirectory(dir.resolve("quelle"));
		Path disk = Files.createDirectory(dir.resolve("disk"));
		byte[] daten = "Paket 1/1".repeat(1000).getBytes();
		Files.write(quelle.resolve("Paket.XKM.001"), daten);

		// With these arguments the file ends up on the disk byte for byte, and the source
		// directory is left empty.
		DiskCopy diskCopy = new DiskCopy(quelle.toString(), disk.toString(), true, null, true);
		assertEquals(DiskCopy.DISKCOPY_NOERROR, diskCopy.perform(0));
		assertArrayEquals(daten, Files.readAllBytes(disk.resolve("Paket.XKM.001")));
		assertEquals(0, quelle.toFile().list().length);
	}

	@Test
	void quellVerzeichnisFehltOderIstLeer() throws Exception {
		Path leer = Files.createDirectory(dir.resolve("leer"));
		Path disk = Files.createDirectory(dir.resolve("disk"));

		// A nonexistent source directory and an empty one both give SOURCEDIRERROR.
		assertEquals(DiskCopy.DISKCOPY_SOURCEDIRERROR,
				new DiskCopy(dir + "/fehlt/", disk.toString(), false, null, true).perform(0));
		assertEquals(DiskCopy.DISKCOPY_SOURCEDIRERROR,
				new DiskCopy(leer.toString(), disk.toString(), false, null, true).perform(0));
	}

	@Test
	void zielNichtLeerAnDerKonsole() throws Exception {
		Path quelle = Files.createDirectory(dir.resolve("quelle"));
		Path disk = Files.createDirectory(dir.resolve("disk"));
		Files.write(quelle.resolve("Paket.XKM.001"), new byte[10]);
		Files.write(disk.resolve("alt.XKM.001"), new byte[10]);
		// After one <Return> the input ends, and the expected result for the non-empty disk is
		// DISKCOPY_CANCELED; the timeout catches a prompt loop that never ends.
		System.setIn(new ByteArrayInputStream("\n".getBytes())); // ein <Return>, dann Ende der Eingabe

		DiskCopy diskCopy = new DiskCopy(quelle.toString(), disk.toString(), false, null, false);
		assertEquals(DiskCopy.DISKCOPY_CANCELED, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> diskCopy.perform(0)));
	}

	@Test
	void keinSchreibzugriffImFensterOhneKonsole() throws Exception {
		Path quelle = Files.createDirectory(dir.resolve("quelle"));
		Files.write(quelle.resolve("Paket.XKM.001"), new byte[10]);
		int[] nGelesen = new int[1];
		// Counting reads shows that the window-mode path never reads the console, through the
		// final assertion of zero.
		System.setIn(new InputStream() {
			@Override
			public int read() {
				nGelesen[0]++;
				return -1;
			}
		});
		// Answers OK, OK, Cancel; exactly three dialogs must appear before DiskCopy reports a
		// hardware error for the missing target.
		Dialoge dialoge = new Dialoge(JOptionPane.OK_OPTION, JOptionPane.OK_OPTION, JOptionPane.CANCEL_OPTION);

		// The XKMGUIThread wraps an empty Runnable and is never started; it is only passed in.
		DiskCopy diskCopy = new DiskCopy(quelle.toString(), dir + "/fehlt/", false, new XKMGUIThread(() -> {}), false);
		assertEquals(DiskCopy.DISKCOPY_HARDWAREERROR, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> diskCopy.perform(0)));
		assertEquals(3, dialoge.m_meldungen.size());
		assertEquals(0, nGelesen[0]);
	}
}
