package de.pridatix.xkm.zip;

import de.pridatix.common.zip.KbvZipFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * <p>
 * Ermittelt das Komprimierungsformat einer als String übergebenen ZIP-Datei:
 * GZ, ZIP oder gar nicht.
 * Der erste Dateiname wird ermittelt.</p>
 * <p>
 * Bei ZIP-Dateien, die in verschiedene Unterverzeichnisse auspacken, funktioniert das auch (natürlich) nicht.</p>
 * Kann bei einer ZIP-Datei auch noch die Anzahl der enthaltenen Dateien anzeigen.
 */
public class KbvZipFile {
    /**
     * aktuelles Format der komprimierten Datei.
     */
    protected KbvZipFormat kbvZipFormat = KbvZipFormat.NOZIP;
    /**
     * Dateiname der komprimierten Datei (ZIP oder GZ).
     */
    protected String sZipFilename;
    /**
     * Name des (ersten) enthaltenen Dateieintrags.
     */
    protected String sFirstFilename;

    /**
     * Konstruktor: ermittelt das Format der angegebenen ZIP-Datei.
     * @param sZipFilename Name der zu prüfenden Datei
     * @throws FileNotFoundException wenn die Datei nicht existiert
     */
    public KbvZipFile(String sZipFilename) throws FileNotFoundException {
        InputStream inputStream = null;
        this.sZipFilename = sZipFilename;
        if (!new File(sZipFilename).exists())
            throw new FileNotFoundException("Datei " + sZipFilename + " nicht gefunden");
        try (FileInputStream tmp = new FileInputStream(sZipFilename)) {
            // The GZIPInputStream constructor reads and checks the gzip header, so an IOException
            // here means the file is not GZ and the format stays NOZIP; the ZIP check below runs
            // only then.
            inputStream = new GZIPInputStream(tmp);
            kbvZipFormat = KbvZipFormat.GZIP;
            sFirstFilename = sZipFilename;
            // The first name is the archive name without ".gz", checked case-insensitively;
            // "a.XML.GZ" gives "a.XML", while a name without that suffix is kept unchanged.
            if (sFirstFilename.toLowerCase().endsWith(".gz"))
                sFirstFilename = sFirstFilename.substring(0, sFirstFilename.length() - 3);
        } catch (IOException ee) {
        } // kein GZ-Format
        if (kbvZipFormat != KbvZipFormat.GZIP)
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(sZipFilename))) {
                // A non-ZIP file yields null here rather than an exception, so ZIP is set only
                // when at least one entry exists; an empty archive stays NOZIP.
                ZipEntry thisEntry = zis.getNextEntry();
                if (thisEntry != null) {
                    inputStream = zis;
                    kbvZipFormat = KbvZipFormat.ZIP;
                    // Only the first entry name is kept, including any directory path it carries.
                    sFirstFilename = thisEntry.getName();
                }
            } catch (IOException e2) {
            }
        // kein gültiges ZIP-Format
        if (inputStream != null)
        try {
            // The try-with-resources blocks have already closed the underlying streams, so this
            // extra close has no further effect and its errors are ignored.
            inputStream.close();
        } catch (IOException e2) { // ignore
        }
    }

    /**
     * @return Dateiname der ersten Datei
     */
    public String getFirstFilename() { return sFirstFilename; }

    /**
     * @return Anzahl der enthaltenen Dateien oder -1 bei unbekannter (Ur-)Datei
     */
    public int countFiles() {
        if (kbvZipFormat == KbvZipFormat.NOZIP)
            return -1;
        if (kbvZipFormat == KbvZipFormat.GZIP)
            return 1;
        ZipFile zipFile = null;
        try {
            // The entry count is read by opening the file again, so a file changed or removed
            // since construction gives a different count or -1.
            zipFile = new ZipFile(sZipFilename);
            return zipFile.size();
        } catch (IOException ee) {
            return -1; // ZIP-Datei nicht lesbar
        } finally {
            try {
                if (zipFile != null) zipFile.close();
            } catch (IOException eee) {}
        }
    }

    /**
     * @return Format einer Datei
     */
    public KbvZipFormat getFormat() { return kbvZipFormat; }

    /**
     * @return true = ZIP-Datei
     */
    public boolean isZipFile() { return kbvZipFormat == KbvZipFormat.ZIP; }

    /**
     *
     * @return true = es ist eine GZIP-Kompression
     */
    public boolean isGZipFile() {return kbvZipFormat == KbvZipFormat.GZIP; }

    /**
     *
     * @return true = irgendein Kompressions-Format
     */
    public boolean isCompressedFile() { return kbvZipFormat != KbvZipFormat.NOZIP; }

    /**
     *
     * @return Dateinamen-Suffix je nach Kompressionsformat
     */
    public String getSuffix() {
        // The suffix follows the detected format, not the actual file name.
        return (kbvZipFormat == KbvZipFormat.GZIP) ? ".gz" :
                (kbvZipFormat == KbvZipFormat.ZIP) ? ".zip" : "";
    }
}
