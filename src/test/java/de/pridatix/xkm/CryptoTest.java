/*
 * Tests Crypto end to end with two generated key pairs. Data encrypted with a's public key must
 * decrypt with a's private key to the original bytes. Decrypting with b's private key must fail,
 * and flipping one encrypted byte must yield the message digest error.
 */
package de.pridatix.xkm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoTest {

	@TempDir
	Path dir;

	@Test
	void verschluesseltUndEntschluesseltMitSchluesselpaar() throws Exception {
		Crypto crypto = new Crypto();
		assertEquals(Crypto.CRYPTO_NOERROR, crypto.generateKeys(dir.toString(), "a.pub", "a.pfx"));
		assertEquals(Crypto.CRYPTO_NOERROR, crypto.generateKeys(dir.toString(), "b.pub", "b.pfx"));

		// 100 * 1024 + 7 = 102407 bytes of random data from a fixed seed, so every run uses the
		// same input.
		byte[] daten = new byte[100 * 1024 + 7];
		new Random(1).nextBytes(daten);
		Path quelle = Files.write(dir.resolve("quelle.bin"), daten);
		String sXkm = dir.resolve("quelle.XKM").toString();
		String sZurueck = dir.resolve("zurueck.bin").toString();

		assertEquals(Crypto.CRYPTO_NOERROR, crypto.Encrypt(dir + "/a.pub", quelle.toString(), sXkm));
		assertEquals(Crypto.CRYPTO_NOERROR, crypto.Decrypt(dir + "/a.pfx", sXkm, sZurueck));
		assertArrayEquals(daten, Files.readAllBytes(Path.of(sZurueck)));

		// fremder privater Schluessel
		assertNotEquals(Crypto.CRYPTO_NOERROR, crypto.Decrypt(dir + "/b.pfx", sXkm, sZurueck));

		// ein Byte der verschluesselten Nutzdaten geaendert
		byte[] xkm = Files.readAllBytes(Path.of(sXkm));
		// Flips the lowest bit of the middle byte. The test expects exactly
		// CRYPTO_DECRYPT_MESSAGEDIGEST, not just any error.
		xkm[xkm.length / 2] ^= 1;
		Files.write(Path.of(sXkm), xkm);
		assertEquals(Crypto.CRYPTO_DECRYPT_MESSAGEDIGEST, crypto.Decrypt(dir + "/a.pfx", sXkm, sZurueck));
	}
}
