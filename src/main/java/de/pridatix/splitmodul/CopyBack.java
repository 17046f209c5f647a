package de.pridatix.splitmodul;

import de.pridatix.xkm.Header;
import de.pridatix.xkm.gui.XKMGUIThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Title: CopyBack
 * </p>
 * <p>
 * Description: Kopiere komplette Diskette auf Festplatte. Vorher wird geprueft,
 * ob alle Disketten-Files am Stueck vorliegen.
 * </p>
 */
public class CopyBack
{
  /** Instanz des Loggers */
  private static Logger LOG = LogManager.getLogger("xkm");
    
	// Rueckgabe-Codes
	public final static int COPYBACK_NOERROR = 0;
	public final static int COPYBACK_HEADERERROR = 1;
	public final static int COPYBACK_ZIELVERZEICHNIS = 2;
	public final static int COPYBACK_USERQUIT = 3;
	public final static int COPYBACK_WHILECOPY = 4;
	public final static int COPYBACK_ANYEXCEPTION = 5;

	protected String m_sQuelle; // Quell-Verzeichnis oder -Datei

	protected String m_sZiel; // Ziel-Verzeichnis

	protected boolean m_isGUI = true;

	/**
	 * Falls es eine GUI gibt, muss hier das Haupt-Fenster zugewiesen werden,
	 * d.h. die aufrufende Klasse kann das Hauptfenster angeben, um korrekte
	 * Positionierung von Messageboxen zu erreichen. Wenn nicht gesetzt, kommen
	 * die Messageboxen in der linken oberen Ecke des Bildschirms.
	 */
	public JFrame parentFrame = null;

	/** Hilfsspeicher fuer erstes Disketten-File */
	public String sFirstCopied;

	/**
	 * Ctor.
	 * 
	 * @param sQuelle
	 *            Quell-Verzeichnis oder -Datei
	 * @param sZiel
	 *            Ziel-Verzeichnis
	 * @param bDeleteOriginal
	 *            Soll Original nach Kopie geloescht werden?
	 * @param bIsGUI
	 *            Gibt es eine GUI?
	 */
	public CopyBack(String sQuelle, String sZiel, boolean bDeleteOriginal, boolean bIsGUI)
	{
		m_sZiel = sZiel;
		m_isGUI = bIsGUI;

		// Festlegung auf Verzeichnis als Quelle
		// Falls Verzeichnis-Name ("xkmtmp") oder Laufwerk ("a:")
		if (new File(sQuelle).isDirectory())
			m_sQuelle = sQuelle;
		// Falls Dateiname ("session.xkm")
		else
			m_sQuelle = (new File(sQuelle)).getAbsoluteFile().getParent();

		// ggfs. auf das Root-Verzeichnis umstellen a: -> a:/
		if (sQuelle.length() == 2 && sQuelle.charAt(1) == ':')
			m_sQuelle += "/";

		// DiskCopy.isDirectory only looks at a trailing separator. The slash is added only when
		// the path really is an existing directory, so a file path stays as it is.
		if (!DiskCopy.isDirectory(m_sQuelle) && (new File(m_sQuelle)).isDirectory())
			m_sQuelle += "/";

		// The slash matters because perform appends the file name directly to m_sZiel. It is
		// added even if the target does not exist yet, so perform reports the missing directory.
		if (!DiskCopy.isDirectory(m_sZiel))
			m_sZiel += "/";
	}

	/**
	 * Ausfuehren.
	 * 
	 * @return 0 = alles OK, sonst: Fehlercode
	 */
	public int perform(XKMGUIThread xkmGUIThread)
	{
		try
		{
			File fZiel = new File(m_sZiel);
			// The constructor ends the target with a separator, so a missing target is rejected here.
			if (DiskCopy.isDirectory(m_sZiel) && !fZiel.isDirectory())
			{
				LOG.error("Das Ziel-Verzeichnis " + m_sZiel + " existiert nicht");
				return COPYBACK_ZIELVERZEICHNIS;
			}

			// nLauf is the disk number expected next, starting at 1. It only grows after a
			// successful copy, so every continue below reads the same disk number again.
			int nLauf = 1; // Erste Diskette
			sFirstCopied = null;
			int nReturn = COPYBACK_NOERROR;
			boolean bErneut = false; // wird die Diskette erneut gelesen?
			while (true)
			{
				// Warten, bis Disk gelesen werden kann
				int nChoice;
				// In GUI mode the first disk is read without a prompt at its first try. Later disks
				// and every new try ask the user to insert the disk, with the option to cancel.
				if (m_isGUI)
				{
					if (xkmGUIThread != null && xkmGUIThread.interruptRequested())
						return COPYBACK_USERQUIT;

					if (nLauf > 1 || bErneut)
					{
						nChoice = JOptionPane.showConfirmDialog(parentFrame, "Bitte legen Sie die " + nLauf + ". Diskette ins Laufwerk", "Diskette lesen", JOptionPane.OK_CANCEL_OPTION);
						if (nChoice == JOptionPane.CANCEL_OPTION)
							return COPYBACK_USERQUIT;
					}
					bErneut = true;
				}
				else
				{
          LOG.info("\nBitte legen Sie die " + nLauf + ". Diskette ins Laufwerk");
          LOG.info("und druecken dann die <Return>-Taste");
					// Console mode waits for Return before every read, including the first disk
					// and each retry. At the end of the input nobody can answer any more.
					if (DiskCopy.getch() == null)
						return COPYBACK_USERQUIT;
				}

				// Disk einlesen, prüfen ob wirklich leserbar
				File[] aFiles = null;
				File fQuelle = new File(m_sQuelle);
				if (fQuelle.isFile())
				{
					aFiles = new File[1];
					aFiles[0] = fQuelle;
				}
				else
					aFiles = fQuelle.listFiles();

				// listFiles returns null when the directory cannot be read, for example with no
				// disk in the drive. The same disk number is then tried again.
				if (aFiles == null)
					if (m_isGUI)
					{
						JOptionPane.showMessageDialog(parentFrame, "Diskette ist nicht lesebereit", "Fehler", JOptionPane.ERROR_MESSAGE);
						continue;
					}
					else
					{
						LOG.error("Diskette ist nicht lesebereit\n");
						continue;
					}

				// Falls keine Datei gefunden -> FEHLER
				if (aFiles.length == 0)
					if (m_isGUI)
					{
						JOptionPane.showMessageDialog(parentFrame, "Die Diskette ist leer", "Fehler", JOptionPane.ERROR_MESSAGE);
						continue;
					}
					else
					{
						LOG.error("Die Diskette ist leer\n");
						continue;
					}

				// Mehr als eine Datei auf der Diskette: warnen und erneut
				// einlesen
				if (aFiles.length > 1)
				{
					// Each disk must hold exactly one file. After "Fortsetzen" the disk is read
					// again instead of copying one of the files.
					if (m_isGUI)
					{
						Object[] options =
						{ "Fortsetzen", "Abbrechen" };
						nChoice = JOptionPane.showOptionDialog(parentFrame, "Die Diskette enthält mehr als eine Datei", "Warnung", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
						// showOptionDialog returns the index into options, so 1 is "Abbrechen".
						// Closing the dialog returns CLOSED_OPTION and continues like
						// "Fortsetzen".
						if (nChoice == 1)
							return COPYBACK_USERQUIT;
					}
					else
					{
            LOG.error("Die Diskette enthaelt mehr als eine Datei\n");
            LOG.error("Wollen Sie den Fehler manuell beheben und anschliessend fortsetzen (1) oder abbrechen (2)\n");
						// Only the first byte of the console input is checked. Any other first
						// byte, including an empty line, continues.
						byte arrBytes[] = new byte[255];
						System.in.read(arrBytes, 0, arrBytes.length);
						// '2' bedeutet Abbrechen
						if (arrBytes[0] == '2')
							return COPYBACK_USERQUIT;
					}
					continue;
				}

				// Falls die erste gefunden wurde: Merken! Bei Folge-Disketten:
				// Vergleichen
				if (nLauf == 1)
					sFirstCopied = aFiles[0].getAbsolutePath();
				else
					if (!namensAbgleich(sFirstCopied, aFiles[0]))
						if (m_isGUI)
						{
							JOptionPane.showMessageDialog(parentFrame, "Die Datei gehoert zu einem anderen Paket", "Fehler", JOptionPane.ERROR_MESSAGE);
							continue;
						}
						else
						{
							LOG.error("Die Datei gehoert zu einem anderen Paket\n");
							continue;
						}

				// wenn Prüfung OK -> preufe, ob richtige Disk im Laufwerk und
				// kopiere
				// Headerinformationen vom File lesen
				Header header = new Header();
				// A nonzero result from readHeader ends the whole copy-back with
				// COPYBACK_HEADERERROR; the disk is not asked for again.
				if (header.readHeader(aFiles[0]) != 0)
					return COPYBACK_HEADERERROR;

				int nVon = header.getHeaderPaketVon();
				int nBis = header.getHeaderPaketBis();

				// The disk's own number must equal the expected one, with nBis as the total. A
				// disk out of order is rejected and the same number is requested again.
				if (nVon != nLauf)
					if (m_isGUI)
					{
						JOptionPane.showMessageDialog(parentFrame, "Es wird Diskette " + nLauf + "/" + nBis + " erwartet. Dies ist Diskette " + nVon + "/" + nBis, "Fehler", JOptionPane.ERROR_MESSAGE);
						continue;
					}
					else
					{
						LOG.error("Es wird Diskette " + nLauf + "/" + nBis + " erwartet.");
						LOG.error("Dies ist Diskette " + nVon + "/" + nBis + ".");
						continue;
					}

				// Nun muessten das erwartete Disketten-Files gelesen werden
				BufferedInputStream from = null;
				BufferedOutputStream to = null;
				try
				{
					from = new BufferedInputStream(new FileInputStream(aFiles[0].getAbsolutePath()));
					// Each disk's file keeps its own name in the target directory. Names that
					// differ only in their last four characters therefore end up as separate
					// files.
					to = new BufferedOutputStream(new FileOutputStream(m_sZiel + aFiles[0].getName()));
					if (!DiskCopy.copyLoop(from, to))
						return COPYBACK_WHILECOPY;

					// Erfolgreiche Iteration
					nLauf++;
				}
				catch (Exception e)
				{
					return COPYBACK_WHILECOPY;
				}
				finally
				{
					// Closing to writes the remaining buffered bytes. An IOException here ends the
					// copy-back with COPYBACK_WHILECOPY.
					try
					{
						if (from != null)
							from.close();
						if (to != null)
							to.close();
					}
					catch (IOException e)
					{
						return COPYBACK_WHILECOPY;
					}
				}

				// Falls letzte Disk eingelesen wurde: FERTIG
				if (nVon == nBis)
					break;
			}

			// nReturn is never changed, so a completed run always returns COPYBACK_NOERROR.
			return nReturn;
		}
		catch (Exception e)
		{
      LOG.error(e.getMessage());
			return COPYBACK_ANYEXCEPTION;
		}
	}

	// Vergleiche nur die Dateinamen ohne die Extender
	private boolean namensAbgleich(String sFile1, File fNextFile)
	{
		File f = new File(sFile1);
		// Drops the last four characters of each name, e.g. "session.xkm" becomes "session". A
		// name shorter than four characters throws StringIndexOutOfBoundsException, which perform
		// turns into COPYBACK_ANYEXCEPTION.
		sFile1 = f.getName().substring(0, f.getName().length() - 4);
		String sFileN = fNextFile.getName().substring(0, fNextFile.getName().length() - 4);
		return sFile1.equals(sFileN);
	}

	/**
	 * Testrahmen
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		// The source "a:\" already ends with a separator, so the constructor uses it as a
		// directory unchanged.
		CopyBack copyBack = new CopyBack("a:\\", "c:\\tmptmp", false, true);
		copyBack.perform(null);
	}
}
