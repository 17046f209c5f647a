package de.pridatix.xkm.utils;

import de.pridatix.common.zip.KbvZipFormat;
import de.pridatix.common.zip.KbvZipInputStream;
import de.pridatix.common.zip.KbvZipOutputStream;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ein paar Hilfsroutinen des Kryptomoduls.
 * 
 */
public class Tool
{

	private static Logger LOG = LogManager.getLogger("xkm");

	/**
	 * Liefert den String ohne abschliessenden Suffix (mit abschliessendem
	 * Punkt).
	 * 
	 * @param sFilename
	 *            Dateiname mit/ohne Suffix (und abschliessenden Punkt)
	 * @return Liefert den String ohne abschliessendem Punkt und einen ggf.
	 *         vorhandenen abschliessenden Suffix
	 */
	public static String baseOfFilename(String sFilename)
	{
		String sTemp = sFilename;
		int n = sTemp.lastIndexOf(".");

		// n > 0 rather than n >= 0 keeps a leading dot. ".profile" stays unchanged, while "a.b.c"
		// becomes "a.b".
		if (n > 0)
			sTemp = sTemp.substring(0, n);

		return sTemp;
	}

	/**
	 * Liefert die letzten n Zeichen eines Strings.
	 * 
	 * @param str
	 *            String aus dem das Right_n herausgeschnitten werden soll
	 * @param n
	 *            Anzahl Zeichen, die herausgeschnitten werden sollen
	 * @return Die letzten n Zeichen bzw. der ganze String, wenn er kuerzer ist
	 */
	public static String right(String str, int n)
	{
		// When n is at least the length, the whole string comes back. A negative n makes substring
		// throw.
		if (str.length() < n)
			return str;
		else {
			return str.substring(str.length() - n, str.length());
		}
	}

	/**
	 * Pr&uuml;fe, ob aktuelles Datum hinter Testdatum ist.
	 * 
	 * @param day
	 *            Tag
	 * @param month
	 *            Monat
	 * @param year
	 *            Jahr
	 * @return <code>true</code> Datum ist hinter Testdatum
	 */
	public static boolean outoftime(int day, int month, int year)
	{
		GregorianCalendar gcHeute = new GregorianCalendar();
		// GregorianCalendar months are 0-based, so month 1 (January) maps to 0. The end date is
		// midnight at the start of that day, so the whole of that day already counts as after.
		GregorianCalendar gcEnde = new GregorianCalendar(year, month - 1, day);

		return gcHeute.after(gcEnde);
	}

	/**
	 * Pr&uuml;fe, ob unter einem Dateinamen ein File angelegt oder bearbeitet
	 * werden kann (dient der Erkennung schreibgeschuetzter Dateien)
	 * 
	 * @param sFilename
	 *            Dateiname unter dem das File angelegt/ge&auml;ndert werden
	 *            soll
	 * @return <code>true</code> - File kann angelegt/ge&auml;ndert werden<br>
	 *         <code>false</code> - File kann nicht angelegt/ge&auml;ndert
	 *         werden
	 */
	public static boolean fileAccessable(String sFilename)
	{
		File file = new File(sFilename);
		// An existing writable file returns true without being touched.
		if (file.canWrite())
			return true;

		// Otherwise a probe file is created and deleted again. Any failure to create it counts as
		// not accessible.
		try {
			FileWriter fw = new FileWriter(sFilename);
			fw.close();
			file.delete();

			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Schreibt einen String in eine Datei. Alle erforderlichen Verzeichnisse
	 * m&uuml;ssen schon existieren.
	 * 
	 * @param sDatei
	 *            Datei, in die der String geschrieben werden soll
	 * @param sString
	 *            Inhalt des Strings/der Datei
	 * @return true = alles OK, false = Fehler<br>
	 *         Evtl. anfallende Fehler werden ueber das Log ausgegeben.
	 */
	public static boolean FileWrite(String sDatei, String sString)
	{
		FileWriter f = null;

		try
		{
			// FileWriter truncates an existing file and uses the platform default charset.
			f = new FileWriter(sDatei);
			f.write(sString);
		}
		catch (IOException e) {
			LOG.error(e);
			return false;
		}
		finally {
			// A failure while closing also makes the result false, even after a successful write,
			// because the return in finally replaces the normal result.
			try {
				if (f != null)
					f.close();
			}
			catch (Exception e) {
				LOG.error("Fehler beim Schliessen eines Datenkanals" + e.getMessage());
				return false;
			}
		}

		return true;
	}

	/**
	 * Kopiert eine Datei ...<br>
	 * Fehler beim Schliessen der Datenkanaele werden ueber das Log ausgegeben.
	 * 
	 * @param sQuelle
	 *            Quelle mit Drive and Pathname
	 * @param sZiel
	 *            Ziel mit Drive, Pathname; ist es ein Verzeichnis, wird der
	 *            Dateiname der Quelle angehaengt
	 * @return <code>true</code> Copy hat geklappt<br>
	 *         <code>false</code> Copy hat nicht geklappt (Freespace ?).
	 */
	public static boolean FileCopy(String sQuelle, String sZiel)
	{
		FileInputStream from = null;
		FileOutputStream to = null;

		// When the target is an existing directory, the source file name is appended. The
		// separator is added only if one is not already present.
		if (new File(sZiel).isDirectory()) {

			if (!isDirectory(sZiel))
				sZiel += File.separatorChar;

			sZiel += new File(sQuelle).getName();
		}

		try
		{
			// Quelle und Ziel sind dieselbe Datei: das Oeffnen des Ziels wuerde die Quelle leeren
			if (new File(sQuelle).getCanonicalFile().equals(new File(sZiel).getCanonicalFile()))
				return false;
			from = new FileInputStream(sQuelle);
			to = new FileOutputStream(sZiel);
			byte[] buffer = new byte[4096 * 64];
			int bytesRead;
			while ((bytesRead = from.read(buffer, 0, buffer.length)) != -1)
				to.write(buffer, 0, bytesRead);
		}
		catch (IOException e) {
			// Read and write errors are not logged here, only close errors.
			return false;
		}
		finally {
			try {
				if (from != null)
					from.close();

				if (to != null)
					to.close();
			}
			catch (Exception e) {
				LOG.error("Fehler beim Schliessen eines Datenkanals" + e.getMessage());
				return false;
			}
		}

		return true;
	}

	/**
	 * Verschiebt eine Datei (kopiert sie und loescht die Quelle).
	 * 
	 * @param sQuelle
	 *            Quelle mit Drive and Pathname
	 * @param sZiel
	 *            Ziel mit Drive, Pathname
	 * 
	 * @return <code>true</code> alles erfolgreich<br>
	 *         <code>false</code> Fehler aufgetreten
	 */
	public static boolean FileMove(String sQuelle, String sZiel)
	{
		if (FileCopy(sQuelle, sZiel) == false)
			return false;

		// The source is deleted only after a successful copy. If the delete fails, both copies
		// remain and the result is false.
		if ((new File(sQuelle)).delete() == false)
			return false;

		return true;
	}

	/**
	 * H&auml;ngt eine Datei an eine andere Datei an.
	 * 
	 * @param sZiel
	 *            Datei, an die angeh&auml;ngt wird
	 * @param sAnhaengen
	 *            Anzuh&auml;ngende Datei
	 * 
	 * @return <code>true</code> alles erfolgreich<br>
	 *         <code>false</code> Fehler aufgetreten
	 */
	public static boolean FileAppend(String sZiel, String sAnhaengen)
	{
		RandomAccessFile to = null;
		FileInputStream from = null;

		try
		{
			// Mode "rw" creates the target if it is missing. Seeking to the end makes every write
			// an append.
			to = new RandomAccessFile(sZiel, "rw");
			to.seek(to.length());
			from = new FileInputStream(sAnhaengen);
			byte[] chars = new byte[4096 * 64];
			int bytesRead;
			while ((bytesRead = from.read(chars, 0, chars.length)) != -1)
				to.write(chars, 0, bytesRead);
		}
		catch (IOException e) {
			LOG.error(e);
			return false;
		}
		finally {
			try {
				if (from != null)
					from.close();

				if (to != null)
					to.close();
			}
			catch (Exception e) {
				LOG.error("Fehler beim Schliessen eines Datenkanals" + e.getMessage());
				return false;
			}
		}

		return true;
	}

	/**
	 * Liefert aktuelles Datum des Systems.
	 * 
	 * @return Aktuelles Datum im Format dd.mm.yyyy
	 */
	public static String getToday()
	{
		Format f = new SimpleDateFormat("dd.MM.yyyy");

		Date d = new Date();
		return f.format(d);
	}

	/**
	 * Liefert die aktuelle Uhrzeit des Systems.
	 * 
	 * @return Aktuelle Uhrzeit im Format hh:mi:ss
	 */
	public static String getNow()
	{
		Format f = new SimpleDateFormat("HH:mm:ss");

		Date d = new Date();
		return f.format(d);
	}

	/**
	 * Prueft, ob aktueller Parameter auf ein Verzeichnis zeigt.
	 * 
	 * @param sFileOderDir
	 *            Auf File oder Directory (mit abschliessendem Separator) zeigen
	 * @return <code>true</code> String zeigt auf Verzeichnis<br>
	 *         <code>false</code> String zeigt nicht auf Verzeichnis
	 */
	public static boolean isDirectory(String sFileOderDir)
	{
		// Only a trailing '\' or '/' counts. The file system is not consulted, so "C:\temp" is
		// false.
		return sFileOderDir.endsWith("\\") || sFileOderDir.endsWith("/");
	}

	/**
	 * String bis zur gewuenschten Laenge hinten mit dem Zeichen c auffuellen.
	 * 
	 * @param s
	 *            Der zu verarbeitende String
	 * @param len
	 *            Es wird solange der char c hinten angehaengt, bis die
	 *            gewuenschte Laenge erreicht ist.
	 * @param c
	 *            Mit diesem Zeichen wird aufgefuellt.
	 * @return Linksbuendiger String
	 */
	public static String PadRight(String s, int len, char c)
	{
		String s2;

		// The string is only ever lengthened, never shortened. PadRight("ab", 4, '.') gives
		// "ab..".
		for (s2 = s; s2.length() < len; s2 = s2 + c);

		return s2;
	}

	/**
	 * Testet, ob ein String mit einem anderen endet (Gross-/Kleinschreibung wird
	 * ignoriert).
	 */
	public static boolean endsWithIgnoreCase(String s, String suff)
	{

		if ((s == null) || (suff == null))
			return false;

		// Both sides are lowercased with the default locale.
		s = s.toLowerCase();
		suff = suff.toLowerCase();

		return s.endsWith(suff);
	}

	/**
	 * Testet, ob ein String ein parsable Int ist (ueberprueft also, ob
	 * Integer.parseInt(i) klappt).
	 */
	public static boolean isParsableToInt(String i)
	{
		try
		{
			Integer.parseInt(i);
			return true;
		}
		catch (NumberFormatException nfe) {
			return false;
		}
	}

	/**
	 * Uebernimmt den Teil eines byte-array in einen String, der nach atoi()
	 * ergibt. Arbeitet wie ihr C-Pendant: es wird nur der Anfangsteil
	 * konvertiert (Rest wird ignoriert) . Bei Fehler wird -1 zurueckgegeben.
	 */
	public static int atoi(byte[] valIn, int index)
	{
		String s = "";
		// Only leading ASCII digits are collected. For "42x" starting at index 0 the result is 42.
		for (; (index < valIn.length) && (valIn[index] >= '0') && (valIn[index] <= '9'); index++)
			s += (valIn[index] - '0');

		int r;
		try
		{
			// No leading digit leaves an empty string, which gives -1. More than ten digits, or a
			// value above Integer.MAX_VALUE, overflows and also gives -1.
			r = Integer.parseInt(s, 10);
		}
		catch (Exception e) {
			r = -1;
		}

		return r;
	}

	/**
	 * Zentriere ein Frame im Vordergrund.
	 * 
	 * @param jFrame
	 *            Ursprung und bekommt Zentrierte Lage
	 */
	public static void centerFrame(JFrame jFrame)
	{
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = jFrame.getSize();
		// A window larger than the screen is clamped, so the computed position never becomes
		// negative.
		if (frameSize.height > screenSize.height)
			frameSize.height = screenSize.height;
		if (frameSize.width > screenSize.width)
			frameSize.width = screenSize.width;
		jFrame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	}

	/**
	 * Zentriere ein Dialog im Vordergrund.
	 * 
	 * @param jDialog
	 *            Ursprung und bekommt Zentrierte Lage
	 */
	public static void centerDialog(JDialog jDialog)
	{
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = jDialog.getSize();
		if (dialogSize.height > screenSize.height)
			dialogSize.height = screenSize.height;
		if (dialogSize.width > screenSize.width)
			dialogSize.width = screenSize.width;
		jDialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
	}

	/**
	 * Zentriere ein Dialog im Vordergrund.
	 * 
	 * @param jDialog
	 *            Ursprung und bekommt Zentrierte Lage
	 * @param x
	 *            Offset zu den zu zentrierenden Wert
	 * @param y
	 *            Offset zu den zu zentrierenden Wert
	 */
	public static void centerDialog(JDialog jDialog, int x, int y)
	{
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = jDialog.getSize();
		if (dialogSize.height > screenSize.height)
			dialogSize.height = screenSize.height;
		if (dialogSize.width > screenSize.width)
			dialogSize.width = screenSize.width;
		// The offsets are added after centering and are not clamped to the screen.
		jDialog.setLocation((screenSize.width - dialogSize.width) / 2 + x, (screenSize.height - dialogSize.height) / 2 + y);
	}

	/**
	 * Pr&uuml;ft, ob aktuelles File/Directory auf Diskette (dies ist nur f&uuml;r
	 * MSDOS-Windows kompatible Betriebssysteme relevant) sitzt.
	 * 
	 * @param sName
	 *            File/Directory unter dem die Pruefung durchgefuehrt werden
	 *            soll
	 * @return <code>true</code> Name ist als auf ein Disketten-Laufwerk
	 *         referenzierend erkannt (also "a:" bzw. "b:").<br>
	 *         <code>false</code> Name ist nicht als auf ein Disketten-Laufwerk
	 *         referenzierend erkannt
	 */
	public static boolean isFloppy(String sName)
	{
		if (sName == null)
			return false;

		// Only a name prefix "a:" or "b:" in either case is checked.
		if (sName.startsWith("a:") || sName.startsWith("A:") || sName.startsWith("b:") || sName.startsWith("B:"))
			return true;

		return false;
	}

	/**
	 * Erzeugt ein Verzeichnis, falls es noch nicht existiert.
	 * 
	 * @param sDirectory
	 *            sDirectory einzurichtendes Directory<br>
	 *            "C:\temp"
	 * 
	 * @return <code>true</code>Alles erfolgreich ausgefuehrt.<br>
	 *         <code>false</code>Fehler aufgetreten.
	 */
	public static boolean createDirectory(String sDirectory)
	{
		File f = new File(sDirectory);

		if (f.isDirectory() == false) {
			// mkdir creates only the last level. A missing parent directory makes it fail.
			if (f.mkdir() == false)
				return false;
		}

		return true;
	}

	/**
	 * Erzeugt ein Verzeichnis, falls es noch nicht existiert, und loescht
	 * die darin enthaltenen Dateien.
	 * 
	 * @param sDirectory
	 *            sDirectory einzurichtendes Directory<br>
	 *            "C:\temp"
	 * 
	 * @return <code>true</code>Alles erfolgreich ausgefuehrt.<br>
	 *         <code>false</code>Fehler aufgetreten.
	 */
	public static boolean initDirectory(String sDirectory)
	{

		File f = new File(sDirectory);

		if (f.isDirectory() == false) {
			if (f.mkdir() == false)
				return false;
		}

		// Only direct entries are deleted. A non-empty subdirectory makes the delete fail and
		// stops the loop, leaving some entries already removed.
		if (purgeDirectory(sDirectory) == false)
			return false;

		return true;
	}

	/**
	 * Loescht die Dateien (und leeren Verzeichnisse) in einem Verzeichnis.
	 * 
	 * @param sDirectory
	 *            Das zu bereinigende Verzeichnis
	 * 
	 * @return <code>true</code>Alles erfolgreich ausgefuehrt.<br>
	 *         <code>false</code>Fehler aufgetreten (kein Directory, nicht lesbar).
	 */
	public static boolean purgeDirectory(String sDirectory)
	{
		File f = new File(sDirectory);

		File[] aFiles = f.listFiles();

		if (aFiles == null)
			return false;

		for (int i = 0; i < aFiles.length; i++) {
			File f2 = aFiles[i];
			// Processing stops at the first entry that cannot be deleted.
			if (!f2.delete())
				return false;
		}

		return true;
	}

	/**
	 * Derzeit nicht erlaubt sind alle nicht alphanumerischen Zeichen ausser
	 * Bindestrich, Unterstrich und Leerzeichen.
	 * 
	 * @param sDateiname
	 *            Zu pruefender Dateiname
	 * @return >=0 ungueltiges Zeichen an der gemeldeten Stelle gefunden.<br>
	 *         -1 Dateiname ist gueltig
	 */
	public static int pruefeDateinamen(String sDateiname)
	{
		StringBuffer sb = new StringBuffer(sDateiname);

		// Character.isLetter also accepts non-ASCII letters such as umlauts. An empty name returns
		// -1.
		for (int i = 0; i < sDateiname.length(); i++) {
			char c = sb.charAt(i);

			if (	Character.isDigit(c) 
				|| Character.isLetter(c) 
				|| (c == '-') 
				|| (c == '_')
				|| (c == ' '))
				{
					continue;
			}
			// Returns the 0-based index of the first disallowed character. For "a.b" the result is
			// 1.
			return i;
		}

		return -1;
	}

	/**
	 * Kuerzt einen Dateinamen, wenn dieser zu lange ist
	 * 
	 * @param sFilename
	 *            Der zu untersuchende String
	 *            <br>
	 * @param nMax
	 *            Maximal erlaubte Laenge, darueber hinaus wird gekuerzt
	 *            <br>
	 * 
	 * @return Nur der Filename, der maximal 'nMax' Zeichen lang ist (inkl. dem '...' am Ende)
	 *         <br>
	 */
	public static String shortenFilename(String sFilename, int nMax)
	{

		if (sFilename == null)
			return sFilename;

		if (sFilename.length() > nMax) {
			// The path is first reduced to the file name only. A short path is returned unchanged,
			// directories included.
			sFilename = new File(sFilename).getName();
			if ((sFilename != null) && (sFilename.length() > nMax))
				sFilename = sFilename.substring(0, nMax - 4) + "...";
		}

		return sFilename;
	}

	/**
	 * Loescht eine Datei, falls sie existiert.
	 * 
	 * @param sFilename
	 *            Datei, die geloescht werden soll
	 * 
	 * @return	<code>true</code>	Loeschen ging korrekt / war nicht noetig
	 * 			<code>false</code> 	Es war etwas noetig, und es funktionierte nicht
	 */
	public static boolean deleteFile(String sFilename)
	{
		File f = new File(sFilename);

		// A missing path, or a directory, counts as success.
		if (f.isFile()) {
			return f.delete();
		}

		return true;
	}
	
	
	/**
	 * Einfaches Protokoll: haengt eine Zeile an eine Datei an.
	 * 
	 * @param sFilename	Zieldatei
	 * @param sLine		Eintrag
	 * 
	 * @return			Erfolg der Operation
	 * 
	 * */
	public static boolean simpleProtocol(String sFilename, String sLine) {
		
		FileWriter fw = null;
		boolean bReturn = true;
		
		try
		{
			// Append mode; every call opens and closes the file again. The line ends with "\n" on
			// every platform.
			fw = new FileWriter(sFilename, true); // Append-Mode
			fw.write(sLine + "\n");
		}
		catch (IOException e) {
			// Errors go to stderr, not to the log.
			e.printStackTrace();
			bReturn = false;
		}
		finally {
			try {
				if (fw != null)
					fw.close();
			}
			catch (IOException e) {
				bReturn = false;
			}
		}
		
		return bReturn; 
	}

	

	/**
	 * hilfsweise ersetze Umlaute durch Gross-/Kleinschreibung ueberfluessige
	 * Buchstaben.
	 * 
	 * @param sContent	Zu konvertierender Text
	 */
	public static String ersetzeUmlaute(String sContent)
	{
		StringBuffer sb = new StringBuffer();
		int nLen = sContent.length();
		
		for (int i = 0; i < nLen; i++) {
			char c = sContent.charAt(i);
			if (c == 'ä') {
				sb.append("ae");
			}
			else if (c == 'ü') {
				sb.append("ue");
			}
			else if (c == 'ö') {
				sb.append("oe");
			}
			else if (c == 'Ä') {
				sb.append("Ae");
			}
			else if (c == 'Ö') {
				sb.append("Oe");
			}
			else if (c == 'Ü') {
				sb.append("Ue");
			}
			else if (c == 'ß') {
				sb.append("ss");
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Abhaengig von bConsole und container wird ein Text zur Console
	 * und/oder ueber eine Messagebox ausgegeben.
	 * 
	 * @param bConsole	true	= Konsole
	 * 				 	false	= keine Konsolenausgabe 
	 * @param container: zB jFrame
	 * @param s Der Text, der ausgegeben werden soll
	 * @param messageType   <code>JOptionPane.ERROR_MESSAGE</code>,
	 *                      <code>JOptionPane.INFORMATION_MESSAGE</code>,
	 *                      <code>JOptionPane.WARNING_MESSAGE</code>, or
	 *                      <code>JOptionPane.QUESTION_MESSAGE</code>
	 */
	public static void message(boolean bConsole, Container container, String s, int messageType)
	{
		if (bConsole) {
			// The console or log variant gets umlauts replaced. The dialog shows the original
			// text.
			LOG.info(ersetzeUmlaute(s));
		}
		
		if (container != null) {
			// A confirm dialog with DEFAULT_OPTION serves as a plain message box, and its return
			// value is ignored.
			JOptionPane.showConfirmDialog(container, s, "Kryptomodul", JOptionPane.DEFAULT_OPTION, messageType);
		}
	}

	/** Abhaengig von bConsole und container wird ein Text zur Console
	 * und/oder ueber eine Messagebox (als Fehlermeldung) ausgegeben.
	 * 
	 * @param bConsole	true	= Konsole
	 * 				 	false	= keine Konsolenausgabe 
	 * @param container: zB jFrame
	 * @param s Der Text, der ausgegeben werden soll
	 */
	public static void message(boolean bConsole, Container container, String s)
	{
		message(bConsole, container, s, JOptionPane.ERROR_MESSAGE);
	}

	/** Ermittlung, ob der PC Windows als Betriebssystem nutzt
	 * 
	 * @return true = Windows <br>
	 * 		   false = kein Windows
	 */				
	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
	}
	
	/**
	 * Setzt das Look und Feel abhaengig vom Betriebssystem. 
	 * 
	 * Windows     = trad. Aussehen
	 * Linux, Unix = Metal
	 * MAC		   = Metal
	 * NOT Windows = Metal
	 *
	 */
	public static void setLookAndFeel(Component c)
	{
		String system = System.getProperty("os.name").toLowerCase();

		try
		{
			// Windows keeps the current look and feel and skips the tree update.
			if (system.indexOf("windows") != -1) {
				return;
			}
			else if (system.indexOf("linux") != -1 || system.indexOf("unix") != -1) {
				UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
			}
			else if (system.indexOf("mac") != -1) {
				UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
			}
			else {
				UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
			}

			SwingUtilities.updateComponentTreeUI(c);
		}
		catch (Exception e) {
			LOG.error(e.toString());
		}
	}

	/**
	 * Funktion zum Komprimieren einer Datei mittels Zip Algorithmus.
	 * @param sInputFile    Datei, die zu komprimieren ist
	 * @param sZippedFile   Komprimierte Datei
	 * @return Erfolg
	 */
	public static boolean zipFile(String sInputFile, String sZippedFile)
	{
		KbvZipOutputStream zos = null;
		FileInputStream fis = null;
		boolean bReturn = true;
		
		try
		{
			// Set statically before creating the stream, so the setting also applies to other
			// users of KbvZipOutputStream.
			KbvZipOutputStream.setAutoSuffix(false);
			// The entry name is the name of the zip file itself, not that of the input file.
			zos = new KbvZipOutputStream(sZippedFile, new File(sZippedFile).getName(), KbvZipFormat.ZIP);
			fis = new FileInputStream(sInputFile);

			byte[] buffer = new byte[10240];
			int nReadBytes = fis.read(buffer);

	    	// Reading stops at a return of 0 or less, so -1 at end of stream ends the loop.
	    	while (nReadBytes > 0) {
	    	    zos.write(buffer, 0, nReadBytes);
	    	    nReadBytes = fis.read(buffer);
	    	}
		}
		catch (Exception e) {
	        // Every error gives false without a log entry. A partly written zip file can remain.
	        return false;
		}
		finally {
			try {
				// The zip stream is closed before the input file. A close error of the zip stream
				// makes the result false, because the last archive data is written at close.
				if (zos != null)
					zos.close();
			}
			catch (IOException e) {
				bReturn = false;
			}
			
			try {
				if (fis != null)
					fis.close();
			}
			catch (IOException e) {
			}
		}

		return bReturn;
	}

	/**
	 * Funktion zum Entkomprimieren eines Zip Streams.
	 * 
	 * @param sZippedFile   Komprimierte Datei
	 * @param sUnzippedFile Entkomprimierte Datei
	 * @return Erfolg
	 */
	public static boolean unzipFile(String sZippedFile, String sUnzippedFile)
	{
		KbvZipInputStream zis = null;
		FileOutputStream fos = null;
		
		try
		{
			// Output is a single stream, so all content the input stream delivers lands in one
			// file.
			zis = new KbvZipInputStream(sZippedFile);
			fos = new FileOutputStream(sUnzippedFile);

			byte[] buffer = new byte[10240];
			int nReadBytes = zis.read(buffer);

	    	while (nReadBytes > 0) {
	    	    fos.write(buffer, 0, nReadBytes);
	    	    nReadBytes = zis.read(buffer);
	    	}
		}
		catch (Exception e) {
	        return false;
		}
		finally {
			try {
				if (zis != null)
					zis.close();
			}
			catch (IOException e) {
			}
			
			try {
				if (fos != null)
					fos.close();
			}
			catch (IOException e) {
			}
		}

		return true;
	} // unzip
}
