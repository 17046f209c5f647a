/*
 * Cuts one file into consecutive parts of at most a given size, named <base>.001, <base>.002 and
 * so on, in a target directory or beside a target file name. perform validates the source, opens
 * it once and keeps that stream across parts, so each copyLoop call continues where the previous
 * part stopped; the copied count is subtracted from the remaining length until it is zero or 999
 * parts exist. The source is deleted only after every byte has been written, and main turns the
 * return code into the process exit status.
 */
package de.pridatix.splitmodul;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Splittet eine Datei in mehrere kleine<\br>
 * Beispiel: qualifiziere Datei Test.XKM<\br>
 * Test.XKM.001, Test.XKM.002 usw.<\br>
 * <\br>
 *
 */
public class FileSplit {
	protected String   m_sFileName;	
	protected String   m_sZielVerzeichnis; 
	protected long     m_nSizeQuelle;
	protected long     m_nSplitSize;
	protected boolean  m_bDeleteSource;
	/**
	 * Number of the last part created; perform increments it before each part and does not reset
	 * it, so it also caps the part count at 999.
	 */
	protected int      m_nFileCounter;

	private static Logger LOG = LogManager.getLogger("xkm");
		
	/**
	 * 
	 * @param sFileName Name der zu splittenden Datei
	 * @param sZielVerzeichnis Ziel der "gesplitteten" Verzeichnis
	 * @param nSplitSize  max. Splitsize (0 = nichtsplitten)
	 * @param bDeleteSource 
	 */
	public FileSplit(String   sFileName,
			String   sZielVerzeichnis,
			long     nSplitSize,
			boolean  bDeleteSource) {
		m_sFileName       = sFileName;
		m_sZielVerzeichnis = sZielVerzeichnis;
		m_nSplitSize      = nSplitSize;
		m_bDeleteSource   = bDeleteSource;
		m_nSizeQuelle     = (new File(m_sFileName)).length();
	}

	/**
	 * Kopiert bis zum Ende des Streams oder nSize Bytes
	 * @param from
	 * @param ziel
	 * @param nSize
	 * @return Anzahl der gelesenen Bytes
	 * @throws IOException
	 */
	private long copyLoop(BufferedInputStream from, File ziel, long nSize) throws IOException {
		BufferedOutputStream to = new BufferedOutputStream(new FileOutputStream(ziel));
		long nCopied = 0;
		try {
			afterOpen(to);
			int  c;
			// A size of 0 or less disables the limit and copies the rest of the stream into this
			// single part.
			boolean  bNoSplit = (nSize <= 0);
			// The size check precedes the read, so no byte is consumed beyond the limit and the
			// next part begins exactly at the following byte.
			while (   (bNoSplit || (nSize > 0))
					&& (  (c = from.read()) != -1)) {
				to.write(c);
				nSize --;
				nCopied ++;
			}
			beforeClose(to);
		} finally {
			// Closing in finally releases the part file even when a write or a hook throws.
			to.close();
		}
		return nCopied;
	}
	protected void afterOpen(BufferedOutputStream to)  {}
	protected void beforeClose(BufferedOutputStream to)  {}
	
	private String createFilename(String baseOfFilename, int nrOfFile) {
		String sSuffix = "000" + nrOfFile;
		// Example: part 7 gives "0007" and keeps "007"; the 999 limit in perform keeps numbers
		// within three digits.
		sSuffix = sSuffix.substring(sSuffix.length() - 3, sSuffix.length());
		return baseOfFilename + "." + sSuffix;
	}
	
	public int perform() {
		File quelle      = new File(m_sFileName);
		File verzeichnis = new File(m_sZielVerzeichnis);
		if (m_sFileName.endsWith("\\") || m_sFileName.endsWith("/")) {
			LOG.error("1. Parameter: Pfadangabe muss eine konkreten Dateinamen beinhalten");
			return 2;
		} else if (!quelle.isFile()) {
			LOG.error("Die Quelldatei " + quelle.getName() + " existiert nicht");
			return 2;
		} else if (!quelle.canRead()) {
			LOG.error("Die Quelldatei " + quelle.getName() + " ist nicht lesbar");
			return 3;
		} else if (quelle.length() <= m_nSplitSize) {
			// A file no larger than the split size is left alone: no parts are written and the
			// source is not deleted, even with the delete flag set.
			return 0;
		}
		if (verzeichnis.isDirectory() && !verzeichnis.exists()) {
			LOG.error("Das Zielverzeichnis " + verzeichnis + " existiert nicht");
			return 4;
		} 
		try {
			long nRestLen = quelle.length() ;
			BufferedInputStream from = new BufferedInputStream(new FileInputStream(quelle));
			File ziel;
			while (   (nRestLen > 0) 
					&& (m_nFileCounter < 999)) {
				//
				// Ziel-Datei ermitteln
				//
				m_nFileCounter++;
				String sPath;
				String sFilename;
				// Verzeichnis als ZielString ?
				if (verzeichnis.isDirectory()) {
					// With a directory target, parts use the source file's name as base; otherwise
					// the target's name is the base and its parent the directory, e.g. target
					// /out/Daten gives /out/Daten.001.
					sPath = verzeichnis.getPath();
					sFilename = quelle.getName();
				} else {
					sPath = verzeichnis.getAbsoluteFile().getParent();
					sFilename =  verzeichnis.getName();
				}
				if (quelle.length() <= m_nSplitSize) {
					ziel = new File(sPath + "/" + sFilename);
				} else {
					ziel = new File(sPath + "/" + createFilename(sFilename, m_nFileCounter));
				}
				if (ziel.exists()) {
					// An existing part of the same name is removed first, so createNewFile below
					// starts from an absent file.
					ziel.delete();
				}
				if (ziel.createNewFile()) {
					// copyLoop returns the bytes actually copied, e.g. 2500 bytes with size 1000
					// leave 1500, then 500, then 0 after part 003.
					nRestLen -= copyLoop(from, ziel, m_nSplitSize);
				} else {
					LOG.error("Fehler beim Erstellen der Datei " + ziel);
					from.close();
					return 5;
				}
			}
			from.close();
			// Mehr als 999 Teile: der Rest passt in keine Teildatei, die Quelle bleibt
			if (nRestLen > 0) {
				LOG.error("Die Quelldatei " + quelle.getName() + " passt nicht in 999 Teile");
				return 5;
			}
			// A failing delete of the source returns 7 although all parts exist.
			if (m_bDeleteSource) {
				if (!quelle.delete()) {
					return 7;
				}
			}
		} catch (IOException e) {
			LOG.error(e);
			return 6;
		} 
		return 0;
	}

	/**
	 *<br>
	 * @param args: [0]: [0]QualifizierteDatei, [1]: QualifizierteDatei_ZielVerzeichnis, [2]: MaxSplitSize
	 * <br>
	 */
	public static void main(String[] args) {
		int  nRetCode = 0;
		if (args.length != 3) {
			LOG.error("Aufruf: java FileSplit <EingangsDatei> <Zielverzeichnis> <GroesseSplitDateien>");
			nRetCode = 1;
		} else {
			// The command line always deletes the source; a non-numeric size makes parseLong throw
			// before perform runs.
			FileSplit fileSplit = new FileSplit(args[0], args[1], Long.parseLong(args[2]), true);
			nRetCode = fileSplit.perform();
		}
		LOG.info("FileSplit mit Returncode " + nRetCode + " beendet");
		// The exit status is the code from perform, or 1 for a wrong argument count.
		System.exit(nRetCode);
	}
}
