package de.pridatix.xkm.utils;

import de.pridatix.xkm.Crypto;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ermoeglicht die Generierung eines Schluessel-Paares.
 *
 */
public class ErzeugeSchluesselPaar
{

	private static Logger    LOG      = LogManager.getLogger("xkm");

	/** generiert ein Schluesselpaar und legt dieses als Dateien ab.
	 * Das aeussere Verzeichnis muss schon existieren, PrivateKey-Name und PublicKey-Name
	 * werden erzeugt aus den aktuellen Datum und Uhrzeit.
	 *
	 * @param args[0] - Das Zielverzeichnis unter Beachtung von Datei-Trenn-Zeichen
	 *
	 */
	public static void main(String args[])
	{
		// Default target is the current directory. The name is appended directly, so the value
		// must end in a separator.
		String sVerzeichnis = ".\\";
		
		if (args.length != 0) {
			sVerzeichnis = args[0];
			
			// Ensures a trailing separator so "keys" becomes "keys/" before the file names are
			// appended.
			if (!sVerzeichnis.endsWith("\\") && !sVerzeichnis.endsWith("/"))
				sVerzeichnis = sVerzeichnis + "/";
		}

		SimpleDateFormat f = new SimpleDateFormat("yyyy_MM_dd");
		Format f2 = new SimpleDateFormat("HH_mm_ss");

		// One Date feeds both names, so the public and private file share the same timestamp
		// prefix, e.g. 2024_03_05_14_07_09.
		Date d = new Date();
		String sPublicKeyName  = f.format(d) + "_" + f2.format(d) + "_public.pub";
		String sPrivateKeyName = f.format(d) + "_" + f2.format(d) + "_private.pfx";

		Crypto k = new Crypto();
		
		int rc = k.generateKeys(sVerzeichnis, sPublicKeyName, sPrivateKeyName);

		if (rc != 0) {
			LOG.error("Schluesselpaargenerierung gescheitert. " + "Crypto-RC: " + rc + ". " + "Programm beendet");
		}
		else {
			LOG.info("Schluesselpaar in Verzeichnis '" + sVerzeichnis + "' generiert. Programm beendet");
		}

		// The process exit code is the Crypto return code, so 0 means success to calling scripts.
		System.exit(rc);
	}
}
