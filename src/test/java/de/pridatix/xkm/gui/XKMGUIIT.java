/*
 * Integration tests that run under Xvfb in target/. The first starts XKMOnline with a fresh temp
 * directory and finds its XKMGUI frame. It then drops two files into Quelle, clicks
 * "Verschlüsseln", and checks each result by decrypting with the test private key and unzipping.
 * It also checks for an empty work directory and a PDF protocol, and for the reject path once the
 * public key is deleted. The second starts a separate headless JVM with a jar holding only
 * schluessel.xml and checks that start-up still writes both configuration files.
 */
package de.pridatix.xkm.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridatix.xkm.Crypto;
import de.pridatix.xkm.online.XKMOnline;
import de.pridatix.xkm.utils.Tool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Laeuft unter Xvfb im Verzeichnis target/, in dem xkmonline.jar liegt. */
class XKMGUIIT {

	/**
	 * Depth-first search through nested containers for a button with exactly this text; returns
	 * null if there is none.
	 */
	private static JButton knopf(Container c, String sText) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton && sText.equals(((JButton) k).getText()))
				return (JButton) k;
			JButton knopf = (k instanceof Container) ? knopf((Container) k, sText) : null;
			if (knopf != null)
				return knopf;
		}
		return null;
	}

	private static void verschluessele(XKMGUI gui) throws Exception {
		// Clicks on the event thread and waits up to 60 s for the worker. The empty invokeAndWait
		// then waits for the list updates the worker queued with invokeLater.
		SwingUtilities.invokeAndWait(() -> knopf(gui, "Verschl\u00fcsseln").doClick());
		gui.m_XKMGUIThread.join(60000);
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	void verschluesseltQuelleUndSchreibtProtokoll() throws Exception {
		Path tmp = Files.createTempDirectory("xkmonline");
		System.setProperty("java.io.tmpdir", tmp.toString()); // ohne abschliessenden Schraegstrich
		XKMOnline.main(new String[0]);
		XKMGUI gui = (XKMGUI) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof XKMGUI).findFirst().get();

		// Writes into Quelle without creating it, so the start-up must already have built the
		// KBV/XKM tree under the temp directory.
		Path xkm = tmp.resolve("KBV/XKM");
		byte[] a = "Abrechnung A\n".repeat(500).getBytes();
		byte[] b = "Abrechnung B\n".repeat(700).getBytes();
		Files.write(xkm.resolve("Quelle/a.txt"), a);
		Files.write(xkm.resolve("Quelle/b.txt"), b);
		verschluessele(gui);

		String sPrivat = Path.of("test-classes/Privat_Testschluessel_V01.pfx").toString();
		for (String sName : new String[] {"a.txt", "b.txt"}) {
			String sZip = tmp.resolve(sName + ".zip").toString();
			String sZurueck = tmp.resolve(sName).toString();
			assertEquals(Crypto.CRYPTO_NOERROR, new Crypto().Decrypt(sPrivat,
					xkm.resolve("Verschluesselt/" + sName + ".zip.XKM").toString(), sZip));
			assertTrue(Tool.unzipFile(sZip, sZurueck));
			assertArrayEquals(Files.readAllBytes(xkm.resolve("Quelle/" + sName)), Files.readAllBytes(Path.of(sZurueck)));
		}
		// An empty work directory shows that the temporary zips were deleted.
		assertEquals(0, xkm.resolve("System/work").toFile().list().length);
		// A PDF file starts with the four bytes "%PDF".
		assertEquals("%PDF", new String(Files.readAllBytes(xkm.resolve("Listen/Protokoll.pdf")), 0, 4));

		// ohne Schluessel: Dateien in den Ausschuss, Crypto-Code in der Liste
		Files.delete(xkm.resolve("System/keys/Oeffentlich_Testschluessel_V01.pub"));
		verschluessele(gui);
		assertTrue(Files.exists(xkm.resolve("Ausschuss/a.txt")));
		assertEquals(0, xkm.resolve("Quelle").toFile().list().length);
		assertTrue(gui.m_listModel.contains("a.txt: Fehler, Crypto-RC: " + Crypto.CRYPTO_ENCRYPT_IOEXCEPTION));
		SwingUtilities.invokeAndWait(gui::dispose);
	}

	@Test
	void fehlenderEintragInDerJarStopptDenStartNicht() throws Exception {
		Path tmp = Files.createTempDirectory("xkmonline");
		// A jar holding only schluessel.xml, copied from classes/, stands in for the application
		// jar.
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(tmp.resolve("xkmonline.jar")))) {
			jar.putNextEntry(new JarEntry("schluessel.xml"));
			jar.write(Files.readAllBytes(Path.of("classes/schluessel.xml")));
		}
		String sKlassenpfad = Path.of("xkmonline.jar").toAbsolutePath() + File.pathSeparator + Path.of("lib").toAbsolutePath() + "/*";
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Djava.io.tmpdir=" + tmp, "-cp", sKlassenpfad, XKMOnline.class.getName())
				.directory(tmp.toFile()).inheritIO().start();
		// The process must end within 60 s. Afterwards both configuration files must exist,
		// showing that start-up continued.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertTrue(Files.exists(tmp.resolve("KBV/XKM/Konfig/schluessel.xml")));
		assertTrue(Files.exists(tmp.resolve("KBV/XKM/Konfig/config.xml")));
	}
}
