package de.pridatix.xkm;

import de.pridatix.xkm.utils.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Kopf eines Pakets auf Diskette: ein ASCII-Block der festen Laenge HEADER_SIZE,
 * z. B. "001/003" (Paket 1 von 3), mit Leerzeichen aufgefuellt.
 */
public class Header {

	/** Laenge des Kopfes in Bytes; FileConcat ueberspringt sie beim Zusammenfuegen */
	public static final int HEADER_SIZE = 16;

	protected int m_nPaketVon;
	protected int m_nPaketBis;

	/**
	 * Liest den Kopf am Anfang einer Datei.
	 * @param file Paket-Datei
	 * @return 0 = Kopf gelesen, 1 = Datei nicht lesbar oder zu kurz, 2 = kein Kopf
	 */
	public int readHeader(File file) {
		byte[] b = new byte[HEADER_SIZE];
		try (FileInputStream in = new FileInputStream(file)) {
			// readNBytes keeps reading until 16 bytes or end of file. A shorter file counts as
			// unreadable (1), not as headerless.
			if (in.readNBytes(b, 0, HEADER_SIZE) < HEADER_SIZE)
				return 1;
		} catch (IOException e) {
			return 1;
		}
		// The fields are set before validation, so after a return of 2 the getters hold the
		// rejected numbers.
		m_nPaketVon = Tool.atoi(b, 0);
		m_nPaketBis = Tool.atoi(b, 4);
		// For "001/003" the digits sit at offsets 0 and 4 and '/' at 3. atoi gives -1 when no
		// digit starts there, which fails the > 0 test.
		if (m_nPaketVon <= 0 || b[3] != '/' || m_nPaketBis <= 0)
			return 2;
		return 0;
	}

	/**
	 * @return Nummer dieses Pakets
	 */
	public int getHeaderPaketVon() {
		return m_nPaketVon;
	}

	/**
	 * @return Anzahl der Pakete
	 */
	public int getHeaderPaketBis() {
		return m_nPaketBis;
	}
}
