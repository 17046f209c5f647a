/*
 * Prepares a working area under the JVM temp directory and then starts XKMGUI pointed at it. main
 * first builds the KBV/XKM folder tree, then copies four resources out of xkmonline.jar into that
 * tree, then writes config.xml whose path entries point into the same tree, and finally passes
 * that file's path to XKMGUI as a -c argument. All three steps build paths as tempDir +
 * "/KBV/XKM/...", so the folder names here, the extraction targets and the config entries must
 * stay in step. A failure in one step is logged or printed and does not stop the later steps.
 */
package de.pridatix.xkm.online;

import de.pridatix.xkm.gui.XKMGUI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XKMOnline {

	/**
	 * Shared static logger named "xkm"; main logs start, end, the Java version and errors through
	 * it.
	 */
	private static Logger LOG = LogManager.getLogger("xkm");
	
	/**
	 * Erzeugt den benötigten Verzeichnisbaum unterhalb des aktuellen Temp-Verzeichnisses
	 */
	private boolean initializeTempTree(String sTempDir) {
		
		// Parents are created before children because File.mkdir creates only the last path
		// element; an existing folder makes mkdir return false, which is ignored, so repeated runs
		// reuse the tree.
		new File(sTempDir + "/KBV").mkdir();

		String sTemp = sTempDir + "/KBV/XKM/";
		new File(sTemp).mkdir();

		new File(sTemp + "Ausschuss").mkdir();
		new File(sTemp + "Entschluesselt").mkdir();
		new File(sTemp + "Konfig").mkdir();
		new File(sTemp + "Listen").mkdir();
		new File(sTemp + "Quelle").mkdir();
		new File(sTemp + "Schluessel").mkdir();
		new File(sTemp + "Verschluesselt").mkdir();
		
		// sTemp now ends in System/, so disk, keys and work land under KBV/XKM/System, where main
		// later extracts files into System and System/keys.
		sTemp += "System/";
		new File(sTemp).mkdir();
		new File(sTemp + "disk").mkdir();
		new File(sTemp + "keys").mkdir();
		new File(sTemp + "work").mkdir();
		
		return true;
	}
	
	
	/**
	 * Schreibt die Konfigurationsdatei mit Pfaden unterhalb von KBV im
	 * übergebenen Temp-Verzeichnis. Liefert false, wenn die Datei nicht
	 * geschrieben werden konnte.
	 */
	private boolean createConfigFile(String sFilename, String sTempDir) {
		
		// Starts as null so the finally block can tell whether the stream was ever opened.
		PrintStream pos = null;
		
		try {
			// FileOutputStream truncates an existing config.xml, so each run writes the file
			// fresh.
			pos = new PrintStream(new FileOutputStream (sFilename));
			pos.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
			pos.println("<Konfiguration>\n");
			// Paths are built as sTempDir + "/KBV/...", like the paths elsewhere, so they also match
			// where tmpdir does not end in a separator.
			pos.println("<quelle>" + sTempDir + "/KBV/XKM/Quelle/</quelle>");
			pos.println("<ausschuss>" + sTempDir + "/KBV/XKM/Ausschuss/</ausschuss>");
			pos.println("<entschluesselt>" + sTempDir + "/KBV/XKM/Entschluesselt/</entschluesselt>");
			pos.println("<verschluesselt>" + sTempDir + "/KBV/XKM/Verschluesselt/</verschluesselt>");
			pos.println("<arbeitsmodus>TEST_Verschluesselung</arbeitsmodus>");
			pos.println("<protokolldatei>" + sTempDir + "/KBV/XKM/Listen/Protokoll</protokolldatei>");
			pos.println("<system>" + sTempDir + "/KBV/XKM/System/</system>");
			pos.println("<schluesselpfad>" + sTempDir + "/KBV/XKM/Schluessel/</schluesselpfad>");
			pos.println("<schluesseldatei>" + sTempDir + "/KBV/XKM/Konfig/schluessel.xml</schluesseldatei>");
			pos.println("<protokollformat>PDF</protokollformat>");
			pos.println("<diskette>nein</diskette>");
			pos.println("<paketgroesse>unbegrenzt</paketgroesse>");
			pos.println("<pruefinfo>nein</pruefinfo>");
			pos.println("<konfigdialog>nein</konfigdialog>");
			pos.println("<abrechnungskomprimierung>ja</abrechnungskomprimierung>\n");
			pos.println("</Konfiguration>");
		} catch (Exception e) {
			// Any exception is printed and reported as false, and the finally block still closes
			// the stream.
			e.printStackTrace();
			return false;	
		} finally {
			if (pos != null) {
				try {pos.close();} catch (Exception e) {}
			}
		}
		
		return true;
	}
	
	
	/**
	 * Extrahiert eine Ressource aus dem Jar-File und legt sie an der gewünschten Stelle ab
	 */
	private boolean extractResourceFromJar(JarFile jarFile, String sFilenameInJar, String sFilenameOut) {
		FileOutputStream fos = null;
		InputStream is = null;
		
		try {
			// getJarEntry returns null for a name not in the jar; turning that into
			// FileNotFoundException routes it through the same catch, so a missing resource yields
			// false and no output file is created.
			JarEntry jarEntry = jarFile.getJarEntry(sFilenameInJar);
			if (jarEntry == null)
				throw new FileNotFoundException(sFilenameInJar);
			is = jarFile.getInputStream(jarEntry);
			fos = new FileOutputStream (sFilenameOut);
			
			// Copies in 10240-byte chunks; read returns -1 at end of stream, which ends the loop,
			// and only the n bytes actually read are written.
			byte [] b = new byte [10240];
			
		    while(true) {
		    	int n = is.read (b);
		        if (n <= 0) break;
		        fos.write (b, 0, n);
		    }
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (fos != null) {
					fos.close ();
				}
				if (is != null) {
					is.close ();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	
	/**
	 * Hauptprogramm
	 */
	public static void main(String[] args) {
		LOG.info("Online-Vorschaltmodul: Programm gestartet");
		
	    String sVersion = System.getProperty("java.version");
	    LOG.info(sVersion);
	    // Only logs a notice for these exact runtime versions; the program continues either way.
	    if ((sVersion.equals("1.6.0_14")) ||
	        (sVersion.equals("1.6.0_15")) ||
	        (sVersion.equals("1.6.0_16"))) {
	    	LOG.info("Geht nicht wegen Bug in Sun bzgl. Bouncycastle");
	    }
	    
	    /////////// Tempverzeichnisse und Konfigurationsdateien anlegen
		String sTempDir = System.getProperty("java.io.tmpdir");
		XKMOnline xkmOnline = new XKMOnline();
		if (!xkmOnline.initializeTempTree(sTempDir)) {
			LOG.error("Temporaerer Verzeichnis-Baum konnte nicht erstellt werden");
		}
		
		// Resourcen extrahieren
		try {
			// Resourcen-Jar
			JarFile jarFile = new JarFile("xkmonline.jar");
			
		    // xkmonline.jar is opened by a relative name, so it is resolved against the working
		    // directory; each boolean result is discarded, so one missing entry does not stop the
		    // other extractions.
		    xkmOnline.extractResourceFromJar(jarFile, "schluessel.xml", 
		    		sTempDir + "/KBV/XKM/Konfig/schluessel.xml");
		    xkmOnline.extractResourceFromJar(jarFile, "schluesselintern.xml", 
		    		sTempDir + "/KBV/XKM/System/schluesselintern.xml");
		    xkmOnline.extractResourceFromJar(jarFile, "XKMProtokoll.jasper",
		    		sTempDir + "/KBV/XKM/System/XKMProtokoll.jasper");
		    xkmOnline.extractResourceFromJar(jarFile, "Oeffentlich_Testschluessel_V01.pub",
		    		sTempDir + "/KBV/XKM/System/keys/Oeffentlich_Testschluessel_V01.pub");
		    jarFile.close();
        } catch(IOException e) {
			LOG.error("Online-Vorschaltmodul: Fehler beim Verarbeiten der Resourcen-Jar");
            e.printStackTrace(); 
        }
        
        // Written after extraction; its schluesseldatei entry names the schluessel.xml extracted
        // above into Konfig.
        if (!xkmOnline.createConfigFile(sTempDir + "/KBV/XKM/Konfig/config.xml", sTempDir)) {
			LOG.error("Online-Vorschaltmodul: Konfigurationsdatei konnte nicht erstellt werden");
        }
        
        // Incoming command-line arguments are replaced by one argument: with tmpdir /tmp it
        // becomes -c/tmp/KBV/XKM/Konfig/config.xml, with no space after -c.
        args = new String[1];
        
        args[0] = "-c" + sTempDir + "/KBV/XKM/Konfig/config.xml";
		
        // jetzt wird die eigentliche XKM-Anwendung gestartet
		new XKMGUI(args);
		// Logged once the XKMGUI constructor has returned.
		LOG.info("Online-Vorschaltmodul: Programm beendet");
	}

}
