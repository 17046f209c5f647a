package de.pridatix.xkm.gui;

import de.pridatix.xkm.Crypto;
import de.pridatix.xkm.utils.Tool;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Fenster des Kryptomoduls: verschluesselt (und komprimiert) die Dateien des
 * Quell-Verzeichnisses, legt fehlerhafte in den Ausschuss und schreibt ein Protokoll.
 * Aufruf mit "-c&lt;Konfigurationsdatei&gt;".
 */
public class XKMGUI extends JFrame {

	private static Logger LOG = LogManager.getLogger("xkm");

	/**
	 * These fields are set only by leseKonfiguration, and some may stay null if the file cannot be
	 * read or a tag is missing. Directory values are joined to file names by plain string
	 * concatenation, so they must end with a separator.
	 */
	protected String m_sQuelle;
	protected String m_sVerschluesselt;
	protected String m_sAusschuss;
	protected String m_sSystem;
	protected String m_sSchluessel;
	protected String m_sProtokolldatei;
	protected String m_sProtokollformat;
	protected boolean m_bKomprimieren;

	/** Ergebnis je Datei, wie es die Liste zeigt */
	protected DefaultListModel<String> m_listModel = new DefaultListModel<>();

	/**
	 * Holds the thread of the latest click. verschluessele polls its stop flag through this field,
	 * and "Abbrechen" does nothing while it is null.
	 */
	XKMGUIThread m_XKMGUIThread = null;

	/**
	 * @param args "-c&lt;Konfigurationsdatei&gt;"
	 */
	public XKMGUI(String[] args) {
		super("Kryptomodul");
		// Only arguments starting with "-c" count, and the rest of the argument is the path:
		// "-cconfig.xml" reads config.xml. With several such arguments each is read in turn, and
		// later values overwrite earlier ones.
		for (String sArg : args) {
			if (sArg.startsWith("-c"))
				leseKonfiguration(sArg.substring(2));
		}

		JButton bVerschluesseln = new JButton("Verschl\u00fcsseln");
		// Each click starts a fresh thread, so the file loop runs off the event thread and the
		// window stays responsive.
		bVerschluesseln.addActionListener(e -> {
			m_XKMGUIThread = new XKMGUIThread(this::verschluessele);
			m_XKMGUIThread.start();
		});
		JButton bAbbrechen = new JButton("Abbrechen");
		// Cancelling only sets a flag: the file being processed is finished, and the loop stops
		// before the next one.
		bAbbrechen.addActionListener(e -> {
			if (m_XKMGUIThread != null)
				m_XKMGUIThread.requestInterrupt();
		});
		JPanel buttons = new JPanel();
		buttons.add(bVerschluesseln);
		buttons.add(bAbbrechen);

		getContentPane().add(new JScrollPane(new JList<>(m_listModel)), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(500, 350);
		Tool.setLookAndFeel(this);
		Tool.centerFrame(this);
		setVisible(true);
	}

	/**
	 * Searches the whole document and takes the first element with that tag, so <quelle> /in/
	 * </quelle> yields "/in/". Returns null when the tag is absent.
	 */
	private static String wert(Document doc, String sTag) {
		NodeList nl = doc.getElementsByTagName(sTag);
		return (nl.getLength() > 0) ? nl.item(0).getTextContent().trim() : null;
	}

	private void leseKonfiguration(String sKonfig) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			Document doc = dbf.newDocumentBuilder().parse(new File(sKonfig));
			m_sQuelle          = wert(doc, "quelle");
			m_sVerschluesselt  = wert(doc, "verschluesselt");
			m_sAusschuss       = wert(doc, "ausschuss");
			m_sSystem          = wert(doc, "system");
			m_sProtokolldatei  = wert(doc, "protokolldatei");
			m_sProtokollformat = wert(doc, "protokollformat");
			// Only the exact text "ja" turns compression on; "Ja" or a missing tag leaves it off.
			m_bKomprimieren    = "ja".equals(wert(doc, "abrechnungskomprimierung"));

			// Schluesseldatei des Arbeitsmodus laut <system>schluesselintern.xml
			Document schluessel = dbf.newDocumentBuilder().parse(new File(m_sSystem + "schluesselintern.xml"));
			// The text of <arbeitsmodus> is itself used as a tag name in schluesselintern.xml, and
			// that element's text is the key file under keys/. For example, arbeitsmodus "test"
			// with <test>k.pub</test> gives <system>keys/k.pub.
			m_sSchluessel = m_sSystem + "keys/" + wert(schluessel, wert(doc, "arbeitsmodus"));
		} catch (Exception e) {
			// Any failure is only logged. The window still opens, with whatever fields were
			// assigned before the exception.
			LOG.error("Konfiguration " + sKonfig + " nicht lesbar: " + e.getMessage());
		}
	}

	/**
	 * Verschluesselt jede Datei der Quelle, bis alle bearbeitet sind oder der
	 * Abbruch angefordert wird; danach wird das Protokoll geschrieben.
	 */
	private void verschluessele() {
		List<Map<String, ?>> zeilen = new ArrayList<>();
		Crypto crypto = new Crypto();
		// The filter keeps regular files only, so subdirectories of the source are skipped.
		File[] aFiles = new File(m_sQuelle).listFiles(File::isFile);
		for (File f : aFiles) {
			// The stop flag is checked once per file, before any work on it starts.
			if (m_XKMGUIThread.interruptRequested())
				break;

			String sEingabe = f.getPath();
			String sName = f.getName();
			// For a.txt with compression on, the temporary file is <system>work/a.txt.zip and the
			// target is <verschluesselt>a.txt.zip.XKM.
			String sZip = m_sSystem + "work/" + sName + ".zip";
			String sErgebnis = "verschl\u00fcsselt";
			boolean bOk = true;
			if (m_bKomprimieren) {
				bOk = Tool.zipFile(sEingabe, sZip);
				sEingabe = sZip;
				sName += ".zip";
				// A file that cannot be zipped skips encryption and takes the failure path below
				// with "nicht komprimierbar".
				if (!bOk)
					sErgebnis = "nicht komprimierbar";
			}
			String sZiel = m_sVerschluesselt + sName + ".XKM";
			if (bOk) {
				int rc = crypto.Encrypt(m_sSchluessel, sEingabe, sZiel);
				if (rc != Crypto.CRYPTO_NOERROR) {
					bOk = false;
					sErgebnis = "Fehler, Crypto-RC: " + rc;
				}
			}
			// The temporary zip is removed whatever the outcome, so the work directory does not
			// keep copies.
			if (m_bKomprimieren)
				Tool.deleteFile(sZip);
			// On failure any partial target is deleted and the original moves from the source to
			// the reject directory. Successfully encrypted originals stay in the source.
			if (!bOk) {
				Tool.deleteFile(sZiel);
				Tool.FileMove(f.getPath(), m_sAusschuss);
			}

			String sZeile = f.getName() + ": " + sErgebnis;
			// The list model is changed only on the event thread; sZeile is a fresh local so the
			// lambda can capture it.
			SwingUtilities.invokeLater(() -> m_listModel.addElement(sZeile));

			// The keys datei, ergebnis, datum and uhrzeit are the names read by the report data
			// source and by the text branch of schreibeProtokoll.
			Map<String, String> zeile = new HashMap<>();
			zeile.put("datei", f.getName());
			zeile.put("ergebnis", sErgebnis);
			zeile.put("datum", Tool.getToday());
			zeile.put("uhrzeit", Tool.getNow());
			zeilen.add(zeile);
		}
		// The protocol is also written after a cancel, listing only the files handled so far.
		schreibeProtokoll(zeilen);
	}

	private void schreibeProtokoll(List<Map<String, ?>> zeilen) {
		// Only the exact value "PDF" selects the report. Any other value, including null, writes
		// text lines.
		if ("PDF".equals(m_sProtokollformat)) {
			try {
				// Fills the template <system>XKMProtokoll.jasper with no parameters, one record
				// per row, and appends ".pdf" to the protocol file name.
				JasperPrint print = JasperFillManager.fillReport(m_sSystem + "XKMProtokoll.jasper",
						new HashMap<>(), new JRMapCollectionDataSource(zeilen));
				JasperExportManager.exportReportToPdfFile(print, m_sProtokolldatei + ".pdf");
			} catch (JRException e) {
				LOG.error("Protokoll nicht geschrieben: " + e.getMessage());
			}
			return;
		}
		// Appends one line per file, shaped "<datum> <uhrzeit> a.txt: verschlüsselt".
		for (Map<String, ?> zeile : zeilen) {
			Tool.simpleProtocol(m_sProtokolldatei, zeile.get("datum") + " " + zeile.get("uhrzeit") + " "
					+ zeile.get("datei") + ": " + zeile.get("ergebnis"));
		}
	}
}
