package de.pridatix.common.zip;

import de.pridatix.xkm.zip.KbvZipFile;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/**
 * Liest den Inhalt einer GZIP-Datei bzw. den ersten Eintrag einer ZIP-Datei.
 */
public class KbvZipInputStream extends FilterInputStream {

	/**
	 * @param sZipFile Name der komprimierten Datei
	 * @throws IOException wenn die Datei fehlt oder weder ZIP noch GZIP ist
	 */
	public KbvZipInputStream(String sZipFile) throws IOException {
		super(oeffne(sZipFile));
	}

	/**
	 * GZIP is checked first. A file that is neither GZIP nor ZIP fails here instead of being read
	 * as raw bytes.
	 */
	private static InputStream oeffne(String sZipFile) throws IOException {
		KbvZipFile zipFile = new KbvZipFile(sZipFile);
		if (zipFile.isGZipFile())
			return new GZIPInputStream(new FileInputStream(sZipFile));
		if (!zipFile.isZipFile())
			throw new IOException("Datei " + sZipFile + " ist weder ZIP noch GZIP");

		ZipInputStream zis = new ZipInputStream(new FileInputStream(sZipFile));
		// Positions the stream on the first entry so reads return its data. Later entries are
		// never reached, and without an entry reads hit end of stream at once.
		zis.getNextEntry();
		return zis;
	}
}
