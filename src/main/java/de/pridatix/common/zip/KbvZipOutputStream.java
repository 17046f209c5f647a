package de.pridatix.common.zip;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Schreibt eine Datei komprimiert: als ZIP mit genau einem Eintrag, als GZIP
 * oder (NOZIP) unkomprimiert.
 */
public class KbvZipOutputStream extends FilterOutputStream {

	/** Wird das Suffix des Formats (".zip", ".gz") an einen Dateinamen ohne dieses angehaengt? */
	private static boolean m_bAutoSuffix = true;

	/**
	 * @param sZipFile   Name der zu schreibenden Datei
	 * @param sEntryName Name des Eintrags in der ZIP-Datei
	 * @param format     Komprimierungsformat
	 * @throws IOException wenn die Datei nicht angelegt werden kann
	 */
	public KbvZipOutputStream(String sZipFile, String sEntryName, KbvZipFormat format) throws IOException {
		// Closing this stream closes the wrapped one, which writes the GZIP trailer or the ZIP
		// directory. Without close the file stays incomplete.
		super(oeffne(sZipFile, sEntryName, format));
	}

	/**
	 * @param bAutoSuffix true = Suffix des Formats an den Dateinamen anhaengen
	 */
	public static void setAutoSuffix(boolean bAutoSuffix) {
		// Static: the setting affects every stream opened afterwards, by any caller.
		m_bAutoSuffix = bAutoSuffix;
	}

	private static OutputStream oeffne(String sZipFile, String sEntryName, KbvZipFormat format) throws IOException {
		String sSuffix = (format == KbvZipFormat.GZIP) ? ".gz" : (format == KbvZipFormat.ZIP) ? ".zip" : "";
		// The suffix check ignores case, so "Daten.ZIP" keeps its name while "daten" becomes
		// "daten.zip".
		if (m_bAutoSuffix && !sZipFile.toLowerCase().endsWith(sSuffix))
			sZipFile += sSuffix;

		FileOutputStream fos = new FileOutputStream(sZipFile);
		if (format == KbvZipFormat.GZIP)
			return new GZIPOutputStream(fos);
		if (format == KbvZipFormat.ZIP) {
			ZipOutputStream zos = new ZipOutputStream(fos);
			// The single entry must be open before the first byte is written, so all data lands in
			// it.
			zos.putNextEntry(new ZipEntry(sEntryName));
			return zos;
		}
		return fos;
	}

	/**
	 * Hands the whole range to the wrapped stream at once. FilterOutputStream's own version writes
	 * it byte by byte.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
