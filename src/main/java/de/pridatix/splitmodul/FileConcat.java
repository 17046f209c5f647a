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
 * Verkettet logisch die \001,\002 usw. zur der Datei. <\br>
 * Also ein reiner Binaer-Zusammenbau
 *
 */
public class FileConcat {
	
	private static Logger LOG = LogManager.getLogger("xkm");

	protected String m_sZiel;
	protected String m_sQuelle;
	protected boolean m_bDeleteSource;
	/**
	 * Bytes skipped at the start and left unwritten at the end of every part; both are 0 with the
	 * five-argument constructor.
	 */
	protected long m_nHeaderSize;
	protected long m_nTrailerSize;
	/**
	 * Count of parts already appended in perform; the next part's suffix is this value plus one.
	 */
	protected int m_nFileCounter;
	/**
	 * Upper limit on parts read; further parts are ignored even if present.
	 */
	protected int m_nMaxFiles;
	protected String m_sFileMask;

	public FileConcat(String sQuelle,
			String sFileMask,
			int    nMaxFiles,
			String sZiel,
			boolean bDeleteSource) {
		this(sQuelle, sFileMask, nMaxFiles, sZiel, bDeleteSource, 0, 0);

	}
	public FileConcat(String sQuelle,
			String sFileMask,
			int    nMaxFiles,
			String sZiel,
			boolean bDeleteSource,
			long nHeaderSize,
			long nTrailerSize) {
		super();
		m_sZiel         = sZiel;
		m_sFileMask     = sFileMask;
		m_nMaxFiles     = nMaxFiles;
		m_sQuelle       = sQuelle;
		m_bDeleteSource = bDeleteSource;
		m_nHeaderSize   = nHeaderSize;
		m_nTrailerSize  = nTrailerSize;
		// Bei Verzeichnis-Angabe ohne "/" dieses generieren"
		if (   !isDirectory(m_sQuelle)
			&& (new File(m_sQuelle)).isDirectory()) {
			// An existing directory given without separator gets "/" so that later concatenations
			// such as source + mask + ".001" form a path inside it.
			m_sQuelle += "/";
		}
		if ( !isDirectory(m_sZiel)
			&& (new File(m_sZiel)).isDirectory()) {
			m_sZiel += "/";
		}
	}
	private boolean isDirectory(String sFileOderDir) {
		return	(sFileOderDir.endsWith("\\") || sFileOderDir.endsWith("/"));
	}
	private String getFirstFile(File verzeichnis) throws IOException {
		// keine Verzeichnisbehandlung!
		String sReturn = m_sQuelle + m_sFileMask + ".001";
		if (!(new File(sReturn)).isFile()) {
				sReturn = null;
		}
		return sReturn;
	}
	private String getNextFile(File verzeichnis) throws IOException {
		// keine Verzeichnisbehandlung!
		String sSuffix = "000" + (m_nFileCounter + 1);
		// Keeps the last three digits of the zero-padded number, e.g. counter 11 gives "00012" and
		// then "012".
		sSuffix = sSuffix.substring(sSuffix.length() - 3, sSuffix.length());
		String sReturn = m_sQuelle + m_sFileMask + "." + sSuffix;
		// A missing part yields null, which ends the loop in perform, so a gap in the numbering
		// stops the concatenation there.
		if (!(new File(sReturn)).isFile()) {
			sReturn = null;
		}
		return sReturn;
	}
	/**
	 * Runs right after a part is opened and before the header skip, so bytes a subclass reads here
	 * come on top of the skipped header.
	 */
	protected void afterOpen(BufferedInputStream from)  {}
	protected void beforeClose(BufferedInputStream from)  {}

	public int perform() {
		File zielDatei = new File(m_sZiel);
		File fQuelle   = new File(m_sQuelle);
		// A source without trailing separator is not an existing directory at this point, because
		// the constructor would have appended one; this returns 1 without logging.
		if (!isDirectory(m_sQuelle)) {
			return 1;
		}
		if (!fQuelle.isDirectory()) {
			LOG.error("Das Verzeichnis " + fQuelle + " existiert nicht");
			return 2;
		} else if ( 
				isDirectory(m_sZiel) 
				&& !zielDatei.isDirectory()) {
			LOG.error("Das Verzeichnis " + m_sZiel + " existiert nicht");
			return 2;
		}
	
		BufferedOutputStream to = null;
		BufferedInputStream from = null;

		try {
			String sFile = getFirstFile(fQuelle);
			// Without a .001 part nothing is done: the target stays untouched and 0 is returned.
			if (sFile == null) return 0;
			long nToCopy;
			int  c;
			m_nFileCounter = 0;
			zielDatei = new File(m_sZiel);
			if (zielDatei.exists()) {
				// The target is recreated empty, so the append mode below only collects parts of
				// this run.
				zielDatei.delete();
			}
			if (zielDatei.createNewFile()) {
				to = new BufferedOutputStream(new FileOutputStream(zielDatei, true));
				while (sFile != null  && m_nFileCounter < m_nMaxFiles) {
					from = new BufferedInputStream(new FileInputStream(sFile));
					afterOpen(from);
					
					// Payload length per part, e.g. a 100-byte part with header 10 and trailer 5
					// gives 85 bytes copied from offset 10.
					nToCopy = (new File(sFile).length() -  ( m_nHeaderSize +  m_nTrailerSize ));
					from.skip(m_nHeaderSize);
					// Copying stops at end of file or once nToCopy reaches 0; a part no longer
					// than header plus trailer contributes nothing.
					while (   ((c = from.read()) != -1)
							&& (nToCopy > 0)){
						to.write(c);
						nToCopy--;
					}
					beforeClose(from);
					from.close();
					from = null;
					// erst wenn der Teil geschrieben ist, darf er geloescht werden
					to.flush();
					if (m_bDeleteSource) {
						(new File(sFile)).delete();
					}
					m_nFileCounter ++;
					sFile = getNextFile(fQuelle);
				}
			} else {
				LOG.error("Fehler beim Erstellen der Datei " + zielDatei);
				return 3;
			}
		} catch (IOException e) {
			LOG.error(e);
			return 4;
		} finally {
			try {
				if (from != null)  from.close();
				if (to   != null)  to.close();
			} catch (IOException e) {
				LOG.error(e);
				// A failing close also yields 4, and because it returns from finally it replaces
				// any earlier return code.
				return 4;
			}
		}
		return 0;
	}
}
