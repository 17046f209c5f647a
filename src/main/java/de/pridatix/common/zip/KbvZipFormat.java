package de.pridatix.common.zip;

/**
 * Komprimierungsformate einer Datei: keines, GZIP oder ZIP.
 */
public enum KbvZipFormat {
    /**
     * NOZIP writes the file unchanged, and KbvZipOutputStream appends no suffix for it.
     */
    NOZIP,
    GZIP,
    ZIP
}
