package de.pridatix.splitmodul;

import de.pridatix.xkm.gui.XKMGUIThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Title: DiskCopy
 * </p>
 * <p>
 * Description: Kopiere komplette Festplatte auf Diskette. Dabei kann der
 * Vorgang auf mehrere Disketten aufgesplittet werden.
 * </p>
 */
public class DiskCopy
{
  /** Instanz des Loggers */
  private static Logger LOG = LogManager.getLogger("xkm");

	// Rueckgabe-Codes
	public final static int DISKCOPY_NOERROR = 0;
	public final static int DISKCOPY_SOURCEDIRERROR = 1;
	public final static int DISKCOPY_SOURCEFILEERROR = 2;
	public final static int DISKCOPY_ANYERROR = 3;
	public final static int DISKCOPY_CANCELED = 5;
	public final static int DISKCOPY_HARDWAREERROR = 7;

	// Fehlercodes
	private final static int DISKNOTEMPTY = 1;
	/**
	 * DISKNOTEMPTY and DISKNOTREADY are only produced by canReallyWrite. copyFile turns them into
	 * prompts or DISKCOPY_HARDWAREERROR, so they are never returned to callers.
	 */
	private final static int DISKNOTREADY = 2;

	protected String m_sQuelle; // Quell-Verzeichnis oder -Datei

	protected String m_sZiel; // Ziel-Verzeichnis

	protected boolean m_bDeleteOriginal; // Soll Original geloescht werden?

	protected long m_nToCopy; // Wie viele Byte sind zu Kopieren

	protected boolean m_bDiskettenpruefung; // Qualitaetspruefung

	/**
	 * Falls es eine GUI gibt, muss hier das Haupt-Fenster zugewiesen werden,
	 * d.h. die aufrufende Klasse kann das Hauptfenster angeben, um korrekte
	 * Positionierung von Messageboxen zu erreichen. Wenn nicht gesetzt, kommen
	 * die Messageboxen in der linken oberen Ecke des Bildschirms.
	 */
	public JFrame parentFrame = null;

	private XKMGUIThread m_XKMGUIThread = null;

	/**
	 * Ctor.
	 * 
	 * @param sQuelle
	 *            Quell-Verzeichnis oder -Datei
	 * @param sZiel
	 *            Ziel-Verzeichnis
	 * @param bDeleteOriginal
	 *            Soll Original nach Kopie geloescht werden?
	 * @param xkmGUIThread
	 *            Thread fuer Detecting Event dispatcher thread intterrupt, ggfs.
	 *            null (Z. B. im Modus aus Kommandozeile)
	 * @param bDiskettenpruefung
	 *            Soll Qualititaetspruefung der Disketten vorgenommen werden?
	 */
	public DiskCopy(String sQuelle, String sZiel, boolean bDeleteOriginal, XKMGUIThread xkmGUIThread, boolean bDiskettenpruefung)
	{
		m_sQuelle = sQuelle;
		m_sZiel = sZiel;
		m_bDeleteOriginal = bDeleteOriginal;
		m_XKMGUIThread = xkmGUIThread;
		m_bDiskettenpruefung = bDiskettenpruefung;

		// ggfs. auf das Root-Verzeichnis umstellen a: -> a:/
		if (sZiel.length() == 2 && sZiel.charAt(1) == ':')
			m_sZiel += "/";

		// A trailing separator marks a directory for isDirectory. It is added only when the path
		// exists as a directory, so a file target keeps its name.
		if (!isDirectory(m_sQuelle) && (new File(m_sQuelle)).isDirectory())
			m_sQuelle += "/";

		if (!isDirectory(m_sZiel) && (new File(m_sZiel)).isDirectory())
			m_sZiel += "/";
	}

	/**
	 * Standard-Konstruktor
	 */
	public DiskCopy()
	{}

	/**
	 * Statische Methode, ob Verzeichnis gemeint ist.
	 * 
	 * @param sFileOderDir
	 *            Datei oder Verzeichnis
	 * @return True, wenn Verzeichnis gemeint
	 */
	public static boolean isDirectory(String sFileOderDir)
	{
		// Only the last character decides; the file system is not consulted. A bare "a:" therefore
		// counts as a file path, which is why the constructors append "/".
		return sFileOderDir.endsWith("\\") || sFileOderDir.endsWith("/");
	}

	/**
	 * Gemeinsame CopyLoop-Routine
	 * 
	 * @param from
	 *            Quelle
	 * @param to
	 *            Ziel
	 * @return true: alles OK, false sonst
	 */
	public static boolean copyLoop(BufferedInputStream from, BufferedOutputStream to)
	{
		// Chunk size for one read. read may deliver fewer bytes, so only nBytesRead bytes are
		// written each time.
		int nMaxCopy = 256000;

		byte[] arrBytes = new byte[nMaxCopy];
		try
		{
			int nBytesRead;
			while ((nBytesRead = from.read(arrBytes, 0, nMaxCopy)) != -1)
			{
				to.write(arrBytes, 0, nBytesRead);
			}

		}
		catch (IOException e)
		{
			// A read or write failure returns false. The caller still owns both streams and must
			// close them; the final buffered bytes reach the file only at close.
			LOG.error(e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Prueft, ob die Datei zum Lesen geoeffnet werden kann.
	 * 
	 * @param sName
	 *            Dateiname
	 * @return True, wenn Datei lesbar
	 */
	private boolean canReallyRead(String sName)
	{
		FileReader fr = null;
		try
		{
			// Opening the file is the whole test; nothing is read. Only FileNotFoundException
			// counts as not readable.
			fr = new FileReader(sName);
			return true;
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		finally
		{
			if (fr != null)
				try
				{
					fr.close();
				}
				catch (IOException ie)
				{}
		}
	}

	/**
	 * Prueft, ob in die Datei geschrieben werden kann. Bei einer echten
	 * Diskette wird zusaetzlich geprueft, ob sie leer ist.
	 * 
	 * @param sName
	 *            Zielname
	 * @param bRealFloppy
	 *            Handelt es sich um ein Diskettenlaufwerk?
	 * @return == 0 beschreibar, ungleich 0 Fehler-Code
	 */
	private int canReallyWrite(String sName, boolean bRealFloppy)
	{
		File file = null;
		int nReturn = 0; // Erfolgsfall

		try
		{
			// On a real floppy the parent directory, the drive root, must be empty. If the drive
			// cannot be read, listFiles returns null and the NullPointerException is caught below
			// as DISKNOTREADY.
			if (bRealFloppy)
			{
				// Bei Floppy testen, ob sie leer ist
				File fFloppy = new File((new File(sName)).getParent());
				if (fFloppy.listFiles().length != 0)
					return DISKNOTEMPTY; // Nicht Beschreibbar
			}
		}
		catch (Exception e)
		{
			// Laufwerk nicht lesbar
			return DISKNOTREADY;
		}

		try
		{
			file = new File(sName);
			// createNewFile returns false if the file already exists, so an existing target counts
			// as not writable. The probe file is deleted afterwards in every case.
			if (!file.createNewFile()) // File atomisch anlegen, falls nicht
										// vorhanden
				nReturn = DISKNOTREADY;
		}
		catch (IOException e)
		{
			nReturn = DISKNOTREADY;
		}

		if (file != null)
			file.delete();

		return nReturn;
	}

	/**
	 * Copy eines Files auf die angegebene Floppy
	 * 
	 * @param sQuelle
	 *            Quelle
	 * @param sZiel
	 *            Ziel (endet nicht mit Slash)
	 * @param bRealFloppy
	 *            Handelt es sich um ein Diskettenlaufwerk?
	 * @return == 0: Alles OK, != 0 ein Fehlercode
	 */
	public int copyFile(String sQuelle, String sZiel, boolean bRealFloppy)
	{
		int nRetCode = DISKCOPY_NOERROR;
		BufferedInputStream from;
		try
		{
			from = new BufferedInputStream(new FileInputStream(sQuelle));
		}
		catch (IOException e)
		{
			LOG.error(e.getMessage());
			return DISKCOPY_SOURCEFILEERROR;
		}

		// Floppy auf frieden Lauf und beschreibbar testen
		int nBeschreibbar = canReallyWrite(sZiel, bRealFloppy);
		while (nBeschreibbar != 0)
		{
			int nChoice = JOptionPane.OK_OPTION;
			if (nBeschreibbar == DISKNOTEMPTY)
			{
				if (m_XKMGUIThread != null)
					if (bRealFloppy)
						nChoice = JOptionPane.showConfirmDialog(parentFrame, "Die Diskette ist nicht leer", "Fehler", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
					else
						nChoice = JOptionPane.showConfirmDialog(parentFrame, "Das angegebene Zielverzeichnis ist nicht leer.", "Fehler", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
				else
					if (bRealFloppy)
            LOG.error("\nDie Diskette ist nicht leer\n");
					else
            LOG.error("\nDas angegebene Zielverzeichnis ist nicht leer.\n");
			}
			else
				if (m_XKMGUIThread != null)
				{
					nChoice = JOptionPane.showConfirmDialog(parentFrame, "Bitte prüfen Sie, ob die Diskette eingelegt wurde und der Schreibschutz entfernt wurde", "Kein Schreibzugriff auf Laufwerk möglich", JOptionPane.OK_CANCEL_OPTION);
				}
				else
					if (bRealFloppy)
					{
            LOG.error("Diskette ist nicht beschreibbar!");
            LOG.error("Moegliche Ursachen koennen sein:");
            LOG.error("1) Der mechanische Schreibschutz der Diskette ist aktiviert.");
            LOG.error("2) Die Diskette enthaelt bereits Daten");
            LOG.error("3) Die Diskette ist fehlerhaft.");
					}
					else
						LOG.error("Kein Schreibzugriff auf Laufwerk moeglich.");

			// In GUI mode the dialog of either case answers: Cancel or closing it ends the copy.
			// Only the console waits for a line; there a line starting with "a" or "A" or the end
			// of input (null) cancels, any other line retries.
			if (m_XKMGUIThread != null)
			{
				if (nChoice == JOptionPane.CANCEL_OPTION || nChoice == JOptionPane.CLOSED_OPTION)
					return DISKCOPY_HARDWAREERROR;
			}
			else
			{
      LOG.error("<A> fuer Abbrechen, Wiederholen mit <Return>-Taste");
				String s = getch();
				if (s == null || (s.toLowerCase()).startsWith("a"))
					return DISKCOPY_HARDWAREERROR;
			}

			nBeschreibbar = canReallyWrite(sZiel, bRealFloppy);
		}

		// Nun muesste open plus Loop okay sein
		try
		{
			// The target is opened only after the probe succeeded and the probe file was deleted,
			// so FileOutputStream creates the file anew.
			BufferedOutputStream to = new BufferedOutputStream(new FileOutputStream(sZiel));
			boolean b = copyLoop(from, to);
			from.close();
			// Closing to writes the last buffered bytes. If that fails, the IOException is handled
			// below as DISKCOPY_HARDWAREERROR.
			to.close();
			if (!b) // Dann war es nicht okay
				return DISKCOPY_HARDWAREERROR;

			return nRetCode;
		}
		catch (IOException e)
		{
			if (bRealFloppy)
				LOG.error("Fehler beim Schreiben auf Diskette.");
			else
				LOG.error("Fehler beim Schreiben auf Laufwerk.");

			return DISKCOPY_HARDWAREERROR;
		}
	}

	/**
	 * Eine Zeile von Tastatur lesen
	 */
	public static String getch()
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			// Returns null at end of input or on an IOException. Callers that would ask again
			// treat null as cancel, the others like Return.
			return in.readLine();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Qualitaetspruefung, ob die Dateien binaer identisch sind
    *
	 * @param sQuelldatei
	 *            Quelle
	 * @param sZieldatei
	 *            Ziel
	 * @return true: okay, false sonst
	 */
	public boolean verify(String sQuelldatei, String sZieldatei)
	{
		FileInputStream from1 = null;
		FileInputStream from2 = null;

		// The disk was just removed and inserted again, so this waits until the target file can be
		// opened.
		while (!canReallyRead(sZieldatei))
		{
			if (m_XKMGUIThread != null)
			{
				int nChoice = JOptionPane.showConfirmDialog(parentFrame, "Bitte prüfen Sie, ob die Diskette eingelegt wurde", "Diskette kann nicht gelesen werden", JOptionPane.OK_CANCEL_OPTION);
				if (nChoice == JOptionPane.CANCEL_OPTION || nChoice == JOptionPane.CLOSED_OPTION)
					return false;
			}
			else
			{
        LOG.error("Diskette kann nicht gelesen werden.");
        LOG.error("Bitte pruefen Sie, ob die Diskette eingelegt wurde");
        LOG.error("<A> fuer Abbrechen, Wiederholen mit <Return>-Taste");
				String s = DiskCopy.getch();
				if (s == null || (s.toLowerCase()).startsWith("a"))
					return false;
			}
		}

		try
		{
			from1 = new FileInputStream(sQuelldatei);
			from2 = new FileInputStream(sZieldatei);

			int nMaxCopy = 128000;

			byte[] arrBytes1 = new byte[nMaxCopy];
			byte[] arrBytes2 = new byte[nMaxCopy];

			if (!(new File(sZieldatei)).exists())
			{
        LOG.error("Fehler bei Disketten-Qualitaetspruefung: Datei auf Diskette nicht gefunden!");
				return false;
			}

			while (true)
			{
				// Both streams are read in chunks of the same size. If one read returns a
				// different count than the other, it is reported as a length difference; at the
				// end both return -1 together.
				long nBytesRead1 = from1.read(arrBytes1, 0, nMaxCopy);
				long nBytesRead2 = from2.read(arrBytes2, 0, nMaxCopy);
				if (nBytesRead1 != nBytesRead2)
				{
          LOG.error("Fehler bei Disketten-Qualitaetspruefung: Datei auf Diskette hat nicht die gewuenschte Laenge!");
					return false;
				}

				// Ende erreicht?
				if (nBytesRead1 == -1)
					break;

				// Kopier-Parts analysieren
				for (int i = 0; i < nBytesRead1; i++)
				{
					if (arrBytes1[i] != arrBytes2[i])
					{
            LOG.error("Fehler bei Disketten-Qualitaetspruefung: Dateien haben unterschiedliche Inhalte!");
						return false;
					}
				}
			}
		}
		catch (IOException e)
		{
      LOG.error(e.getMessage());
			return false;
		}
		finally
		{
			try
			{
				if (from1 != null)
					from1.close();
				if (from2 != null)
					from2.close();
			}
			catch (IOException e)
			{}
		}

		return true;
	}

	/**
	 * Ausfuehren.
	 * 
	 * @param nNachlaufzeit
	 *            Wartezeit zwischen Diskettenkopien
	 * @return 0 = alles OK, sonst: Fehlercode
	 */
	public int perform(int nNachlaufzeit)
	{
		try
		{
			File[] aFiles = null;
			File fQuelle = new File(m_sQuelle);

			if (isDirectory(m_sQuelle))
			{
				if (!fQuelle.isDirectory())
				{
					LOG.error("Das Verzeichnis " + m_sQuelle + " existiert nicht");
					return DISKCOPY_SOURCEDIRERROR;
				}

				aFiles = fQuelle.listFiles();

				if (aFiles.length == 0)
				{
					LOG.error("Das Verzeichnis " + m_sQuelle + " ist leer");
					return DISKCOPY_SOURCEDIRERROR;
				}
			}
			else
				if (fQuelle.isFile())
				{
					aFiles = new File[1];
					aFiles[0] = new File(m_sQuelle);
				}

			// If the source is neither a directory path nor an existing file, aFiles stays null.
			// The NullPointerException is caught below as DISKCOPY_ANYERROR.
			for (int i = 0; i < aFiles.length; i++)
			{
				int nRetCode = DISKCOPY_NOERROR;
				String sZiel;
				// For a directory target each file keeps its name. Otherwise every source file is
				// written to the same path, m_sZiel.
				if (isDirectory(m_sZiel))
					sZiel = m_sZiel + aFiles[i].getName();
				else
					sZiel = m_sZiel;

				String sQuelle;
				if (isDirectory(m_sQuelle))
					sQuelle = m_sQuelle + aFiles[i].getName();
				else
					sQuelle = m_sQuelle;

				m_nToCopy = (new File(sQuelle)).length();

				// Hole Disk-Drive aus dem Ziel, ggfs
				boolean bRealFloppy = false; // Default ohnehin
				// A target starting with a: or b: (either case) counts as a real floppy.
				// bRealFloppy stays true once set.
				while (true)
				{
					File fZiel = new File(m_sZiel);
					String sMeldung = "Bitte legen Sie eine leere Diskette ins Laufwerk"; // ohne Drive
					if (sZiel.startsWith("a:") || sZiel.startsWith("A:"))
					{
						sMeldung += " A:";
						bRealFloppy = true;
					}
					if (sZiel.startsWith("b:") || sZiel.startsWith("B:"))
					{
						sMeldung += " B:";
						bRealFloppy = true;
					}

					if (m_XKMGUIThread != null)
					{
						String sTitlebarMeldung = "Diskette " + (i + 1) + " von " + aFiles.length + " beschreiben";
						int nChoice = JOptionPane.showConfirmDialog(parentFrame, sMeldung, sTitlebarMeldung, JOptionPane.OK_CANCEL_OPTION);
						if (nChoice == JOptionPane.CANCEL_OPTION || nChoice == JOptionPane.CLOSED_OPTION)
							return DISKCOPY_CANCELED;

						// After each confirmation the target must be empty; for a file target, its
						// parent directory must be empty. The prompt repeats until it is.
						if ((fZiel.isDirectory() && fZiel.listFiles().length != 0) || (fZiel.isFile() && (new File(fZiel.getParent())).listFiles().length != 0))
							if (bRealFloppy)
								JOptionPane.showMessageDialog(parentFrame, "Die Diskette ist nicht leer", "Fehler", JOptionPane.ERROR_MESSAGE);
							else
								JOptionPane.showMessageDialog(parentFrame, "Das angegebene Zielverzeichnis ist nicht leer.", "Fehler", JOptionPane.ERROR_MESSAGE);
						else
							break;
					}
					else
					// Konsolen-Mode
					{
            LOG.error("\n" + sMeldung);
            LOG.error("und druecken dann die <Return>-Taste (<A> fuer Abbrechen)");
						String s = getch();
						if (s != null && (s.toLowerCase()).startsWith("a"))
							return DISKCOPY_CANCELED;
						if ((fZiel.isDirectory() && fZiel.listFiles().length != 0) || (fZiel.isFile() && (new File(fZiel.getParent())).listFiles().length != 0))
							if (bRealFloppy)
              {
                LOG.error("\nDie Diskette ist nicht leer\n");
              }
							else
              {
                LOG.error("\nDas angegebene Zielverzeichnis ist nicht leer.\n");              
              }
						else
							break;
						// Am Ende der Eingabe kann niemand mehr die Diskette wechseln
						if (s == null)
							return DISKCOPY_CANCELED;
					}
				}

        LOG.error("Erstelle Diskette " + (i + 1) + " von " + aFiles.length);
				// copyFile checks writability again before copying, so a write-protected disk is
				// still caught here.
				nRetCode = copyFile(sQuelle, sZiel, bRealFloppy);
				if (nRetCode != DISKCOPY_NOERROR)
					return nRetCode;

				// Cancelling deletes only the file just written to the current disk. Disks
				// finished earlier stay as they are.
				if (m_XKMGUIThread != null && m_XKMGUIThread.interruptRequested())
				{
					(new File(sZiel)).delete();
					return DISKCOPY_CANCELED;
				}

				// Wenn nun alles okay, pausiere zum Disketten-Kob
				Thread.sleep(nNachlaufzeit);

				if (m_XKMGUIThread != null && m_XKMGUIThread.interruptRequested())
				{
					(new File(sZiel)).delete();
					return DISKCOPY_CANCELED;
				}

				// Ggfs. Disketten-Qualitaetspruefung
				if (m_bDiskettenpruefung)
				{
					if (m_XKMGUIThread != null)
						// Eingefuegt ohne Vorher-Meldung, damit Weg gebracht wenn
						// Disk noch wieder rein muss
						JOptionPane.showMessageDialog(parentFrame, "Achtung - Sehr wichtig! - \nBitte entnehmen Sie die Diskette und\nlegen Sie sie dann wieder ins Laufwerk.\nDanach weiter mit <OK>", "Disketten-Qualitätsprüfung", JOptionPane.INFORMATION_MESSAGE);
					else
					// Konsolen-Mode
					{
						LOG.error("\nAchtung - Sehr wichtig! -\n\nDisketten-Qualitaetspruefung:\nBitte entnehmen Sie die Diskette und\nlegen Sie sie dann wieder ins Laufwerk.\nDanach weiter mit <Return>");
						getch();
					}

					// The file is compared after the disk was taken out and put back, so the data
					// is read back from the disk instead of being taken from the write just done.
					boolean bReturn = verify(sQuelle, sZiel);
					if (m_XKMGUIThread != null && m_XKMGUIThread.interruptRequested())
					{
						(new File(sZiel)).delete();
						return DISKCOPY_CANCELED;
					}

					if (!bReturn)
						return DISKCOPY_HARDWAREERROR;
				} // Ende Disketten-Pruefung
			}

			// Ggfs. die Quell-Dateien loeschen
			if (m_bDeleteOriginal)
				for (int i = 0; i < aFiles.length; i++)
					aFiles[i].delete();

			// Only reached after every file was copied, and verified when checking is on. The
			// originals are therefore deleted only after a complete run, and delete results are
			// not checked.
			return DISKCOPY_NOERROR;
		}
		catch (Exception e)
		{
      LOG.error(e.getMessage());
			return DISKCOPY_ANYERROR;
		}
	}
}// class
