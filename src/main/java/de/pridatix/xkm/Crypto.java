/*
 * Encrypts a file hybridly: a fresh AES key encrypts the data in CBC mode and is itself wrapped
 * with an RSA public key read from a serialized key file; decryption reverses this with the
 * private key and checks a SHA-256 digest of the plaintext. All cryptographic objects come from
 * the Bouncy Castle provider, registered once per class through a static flag. Encrypt writes
 * length-prefixed header fields that Decrypt must read in the same order, and failures surface as
 * the integer codes below.
 */
package de.pridatix.xkm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Hilfsklasse, um symmetrisch und/oder asymmetrisch zu Ver-/Entschluesseln<br>
 *
 */

public class Crypto {
	
	public static final String XKM_ASYM_ALGO        = "RSA";
	/**
	 * RSA with PKCS#1 padding, used only to wrap and unwrap the symmetric key; with 2048-bit keys
	 * a wrapped key is 256 bytes long.
	 */
	public static final String XKM_ASYM_ALGO_EXTRA  = "RSA/ECB/PKCS1PADDING";
	public static final int    XKM_ASYM_KEYSIZE     = 2048; 
	public static final String XKM_SYM_ALGO         = "AES";
	/**
	 * CBC needs the 16-byte IV that writeIV creates and readIV reads back; the padding lets crypt
	 * pass a final partial block to doFinal.
	 */
	public static final String XKM_SYM_ALGO_EXTRA   = "AES/CBC/PKCS5PADDING";
	public static final int    XKM_SYM_KEYSIZE      = 128; 
	
	/**
	 * Return codes of the public methods; 0 is success, and the init codes 1 to 3 pass unchanged
	 * through Encrypt, Decrypt and generateKeys.
	 */
	public static final int    CRYPTO_NOERROR                      =  0;  
	public static final int    CRYPTO_INIT_EXCEPTION               =  1;
	public static final int    CRYPTO_INIT_NOSUCHALGO              =  2;
	public static final int    CRYPTO_INIT_NOSUCHPROVIDER          =  3;
	public static final int    CRYPTO_ENCRYPT_EXCEPTION            =  4;
	public static final int    CRYPTO_ENCRYPT_IOEXCEPTION          =  5;
	public static final int    CRYPTO_ENCRYPT_GENERALEXCEPTION     =  6;
	public static final int    CRYPTO_ENCRYPT_CLASSNOTFOUND        =  7;
	public static final int    CRYPTO_ENCRYPT_NOSUCHALGO           =  8;
	public static final int    CRYPTO_ENCRYPT_NOSUCHPROVIDER       =  9;
	public static final int    CRYPTO_DECRYPT_EXCEPTION            = 10;
	public static final int    CRYPTO_DECRYPT_IOEXCEPTION          = 11;
	public static final int    CRYPTO_DECRYPT_GENERALEXCEPTION     = 12;
	public static final int    CRYPTO_DECRYPT_CLASSNOTFOUND        = 13; 
	public static final int    CRYPTO_DECRYPT_NOSUCHALGO           = 14;
	public static final int    CRYPTO_DECRYPT_NOSUCHPROVIDER       = 15;
	public static final int    CRYPTO_DECRYPT_INVALIDKEY           = 16;
	public static final int    CRYPTO_DECRYPT_SECURITYEXCEPTION    = 17;
	public static final int    CRYPTO_DECRYPT_MEMORY               = 18;
	public static final int    CRYPTO_DECRYPT_MESSAGEDIGEST        = 19;
	public static final int    CRYPTO_GENKEY_FILENOTFOUND          = 20;
	public static final int    CRYPTO_GENKEY_IOEXCEPTION           = 21;

	/**
	 * Reset to null at the start of each operation; only Decrypt fills it, for key mismatches.
	 */
	public String      sErrorMessage = null;
	/**
	 * Stays false after a failed attempt, so the next call retries the registration.
	 */
	private static boolean isInitialized = false;
	
	private static Logger LOG = LogManager.getLogger("xkm");
	
	/**
	 * 
	 * @return CRYPTO_NOERROR oder error
	 */
	static public int initBouncyCastle ()  {
		if (!isInitialized ) {
			try {
				// addProvider returns -1 instead of throwing when the provider is already
				// installed, so repeated registration does no harm.
				Security.addProvider(new BouncyCastleProvider());
				// weil die vorige Zeile keinen Fehler gibt, wenn
				// hier Fehler aufgetreten sind!
				Cipher.getInstance(XKM_ASYM_ALGO, "BC");
				isInitialized = true;
			} catch (NoSuchProviderException e) {
				return CRYPTO_INIT_NOSUCHPROVIDER;
			} catch (NoSuchAlgorithmException e) {
				return CRYPTO_INIT_NOSUCHALGO;
			} catch (Exception e) {
				return CRYPTO_INIT_EXCEPTION;
			}
		}
		return CRYPTO_NOERROR;
	}

	private SecretKey generateSymkey() throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyGenerator keygen = KeyGenerator.getInstance(XKM_SYM_ALGO, "BC");
		// A new random 128-bit key per Encrypt call; it only leaves this object wrapped, inside
		// the output file.
		keygen.init(XKM_SYM_KEYSIZE, new SecureRandom());
		return keygen.generateKey();
	}

	private Key readKey(String sPublicKey)
			throws FileNotFoundException, IOException, ClassNotFoundException {
		// The file must hold one Java-serialized Key as written by generateKeys; another object
		// type fails at the cast, which callers report through their generic exception code.
		try (ObjectInputStream keyIn = new ObjectInputStream(new FileInputStream(sPublicKey))) {
			return (Key) keyIn.readObject();
		}
	}

	private byte[] wrapKey(Key publicKey, SecretKey secretKey) 
		throws NoSuchAlgorithmException
		, NoSuchProviderException
		, NoSuchPaddingException
		, InvalidKeyException
		, IllegalBlockSizeException {
		Cipher cipher = Cipher.getInstance(XKM_ASYM_ALGO_EXTRA, "BC");
		cipher.init(Cipher.WRAP_MODE, publicKey);
		return cipher.wrap(secretKey);
	}


	private Key unwrapKey(Key privateKey, byte[] wrappedKey) 
			throws
			NoSuchAlgorithmException
			, NoSuchProviderException
			, NoSuchPaddingException
			, InvalidKeyException {
		Cipher cipher = Cipher.getInstance(XKM_ASYM_ALGO_EXTRA, "BC");
		cipher.init(Cipher.UNWRAP_MODE, privateKey);
		return cipher.unwrap(wrappedKey, XKM_SYM_ALGO_EXTRA, Cipher.SECRET_KEY);
	}
	
	/**
	 * Every header field uses this layout: a 4-byte big-endian length from writeInt, then the
	 * bytes; readLength is the matching reader.
	 */
	private void writeWrapkey(DataOutputStream out, byte[] wrappedKey) throws IOException {
		out.writeInt(wrappedKey.length);
		out.write(wrappedKey);
	}

	private int readLength(DataInputStream in) throws IOException {
		int length = in.readInt();
		// Rejects a negative length or one larger than the stream reports as available, so a
		// damaged header fails with IOException before a large array is allocated.
		if (length < 0 || length > in.available()) {
			throw new IOException("Ungueltige Laengenangabe: " + length);
		}
		return length;
	}

	private byte[] readWrapkey(DataInputStream in) throws IOException {
		int length = readLength(in);
		byte[] wrappedKey = new byte[length];
		in.read(wrappedKey, 0, length);
		return wrappedKey;
	}

	private byte[] readMessageDigest(DataInputStream in) throws IOException {
		int length = readLength(in);
		byte[] messageDigest = new byte[length];
		in.read(messageDigest, 0, length);
		return messageDigest;
	}

	private void writeMessageDigest(DataOutputStream out, byte[] messageDigest) throws IOException {
		out.writeInt(messageDigest.length);
		out.write(messageDigest);
	}

	/**
	 * Hashes the stream in 8192-byte blocks; a read shorter than a full block is taken as the end,
	 * so its bytes are added and the loop stops.
	 */
	private byte[] generateDigest(InputStream is)
			throws NoSuchAlgorithmException, IOException,
			NoSuchProviderException {
		MessageDigest md = MessageDigest.getInstance("SHA-256", "BC");
		int blockSize = 8192;
		byte[] inBytes = new byte[blockSize];
		int inLength = 0;
		while (true) {
			inLength = is.read(inBytes);
			if (inLength != blockSize) {
				// bei Dateiende liefert read() -1
				if (inLength > 0) {
					md.update(inBytes, 0, inLength);
				}
				break;
			}
			md.update(inBytes);
		}
		return md.digest();
	}

	private byte[] readIV(DataInputStream in) throws IOException {
		int ivlen = readLength(in);
		byte[] iv = new byte[ivlen];
		in.read(iv, 0, ivlen);
		return iv;
	}

	private byte[] writeIV(DataOutputStream out) throws IOException {
		// 16 bytes is the AES block size required for a CBC IV; a new random IV per file gives
		// different ciphertexts for equal plaintexts.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		out.writeInt(iv.length);
		out.write(iv);
		return iv;
	}

	private byte[] readVerwaltungsinfo(DataInputStream in) throws IOException {
		int len = readLength(in);
		byte[] b = new byte[len];
		// Reads the block only to move the stream to the digest field; its content is not checked.
		in.read(b);
		return b;
	}

	
	private byte[] writeVerwaltungsinfo(DataOutputStream out) throws IOException {
		// A fixed 128-byte version block: '1', '.', '0' followed by zero bytes, preceded by its
		// length 128.
		int len = 128;
		byte[] b = new byte[len];
		out.writeInt(len);
		b[0] = '1';
		b[1] = '.';
		b[2] = '0';
		out.write(b);
		return b;
	}

	/**
	 * Verschluesselt mit AES mit 128 Bit, der symmetrische Schluessel wird mit RSA verpackt
	 * Schreibt folgende Informationen in die Zieldatei, jeweils mit vorangestellter Laenge:
	 * 1. Verwaltungsinformation (Version)
	 * 2. Message Digest (SHA-256) der Quelldatei
	 * 3. Wrapped Schluessel
	 * 4. IV (Initialisierungsvektor)
	 * 5. Nutzdaten verschluesselt
	 * @param sPublicKey
	 * @param sQuelle
	 * @param sZiel
	 * @return 0 wenn alles klappt, ungleich 0: Returncode
	 */
	public int Encrypt(String sPublicKey, String sQuelle, String sZiel) {
		sErrorMessage = null;
		InputStream    in = null;
		DataOutputStream out = null;
		int nRetCode = initBouncyCastle();
		if (nRetCode != CRYPTO_NOERROR) {
			return nRetCode;
		}
		try {
			// Inputstream zum Einlesen des zu verschluesselnden Klartextpakets 
			FileInputStream fin = new FileInputStream(sQuelle);
			in = new DataInputStream(fin);

			// Outputstream das verschluesselte Paket
			FileOutputStream fout = new FileOutputStream(sZiel);
			out = new DataOutputStream(fout);

			writeVerwaltungsinfo(out);
			// Saves the input position so the digest pass can be rewound; this holds because
			// DataInputStream adds no buffer over fin, so the channel position matches what was
			// consumed.
			long   lPosition       = fin.getChannel().position();

			byte[] messageDigest = generateDigest(in);
			writeMessageDigest(out, messageDigest);

			// Rewinds the plaintext so crypt encrypts exactly the bytes that were just hashed.
			fin.getChannel().position(lPosition);
			SecretKey symKey = generateSymkey();
			Key publicKey = readKey(sPublicKey);
			byte[] wrappedKey = wrapKey(publicKey, symKey);
			writeWrapkey(out, wrappedKey);
			Cipher cipher = Cipher.getInstance(XKM_SYM_ALGO_EXTRA, "BC");
			// The IV follows the wrapped key and precedes all ciphertext, the order Decrypt reads.
			byte[] iv = writeIV(out);
			IvParameterSpec ivParams = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, symKey, ivParams);
			// A null digest makes crypt only encrypt; the plaintext digest was already written
			// above.
			crypt(in, out, cipher, null);

		} catch (IOException exception) {
			return CRYPTO_ENCRYPT_IOEXCEPTION;
		} catch (NoSuchAlgorithmException e) {
			return CRYPTO_ENCRYPT_NOSUCHALGO;
		} catch (NoSuchProviderException e) {
			return CRYPTO_ENCRYPT_NOSUCHPROVIDER;
		} catch (GeneralSecurityException exception) {
			return CRYPTO_ENCRYPT_GENERALEXCEPTION;
		} catch (Exception ex) {
			return CRYPTO_ENCRYPT_EXCEPTION;
		} finally {
			try {
				if (in != null)  in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				LOG.error("Warnung: Fehler beim Schliessen eines Input/Output-Streams f\u00fcr die Verschl\u00fcsselung");
			}
		}
		return 0;
	}

	public int Decrypt(String sPrivateKey, String sQuelle, String sZiel) {
		sErrorMessage = null;
		DataInputStream in  = null;
		OutputStream    out = null;
		int nRetCode = initBouncyCastle();
		if (nRetCode != CRYPTO_NOERROR) {
			return nRetCode;
		}
		try {
			in = new DataInputStream(new FileInputStream(sQuelle));
			out = new FileOutputStream(sZiel);

			 // The version block is read and discarded to reach the digest field.
			 readVerwaltungsinfo(in);
			 byte[] messageDigest = readMessageDigest(in);
			byte[] wrappedKey = readWrapkey(in);
			Key privateKey = readKey(sPrivateKey);
			Key key = unwrapKey(privateKey, wrappedKey);
			Cipher cipher = Cipher.getInstance(XKM_SYM_ALGO_EXTRA, "BC");
			byte[] iv = readIV(in);
			IvParameterSpec ivParams = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
			// Here crypt hashes its own output, the decrypted plaintext, so the result is
			// comparable with the digest Encrypt took over the original file.
			byte[] computedDigest = crypt(in, out, cipher, MessageDigest
					.getInstance("SHA-256"));
			// On mismatch 19 is returned, while the decrypted target has already been written by
			// crypt.
			boolean correct = MessageDigest.isEqual(messageDigest, computedDigest);
			if (!correct) {
				return CRYPTO_DECRYPT_MESSAGEDIGEST;
			}
		} catch (IOException exception) {
			return CRYPTO_DECRYPT_IOEXCEPTION;
		} catch (InvalidKeyException exception) {
			sErrorMessage = "Unpassende Schl\u00fcssel";
			return CRYPTO_DECRYPT_INVALIDKEY;
		} catch (SecurityException exception) {
			sErrorMessage = "Unpassende Schl\u00fcssel";
			return CRYPTO_DECRYPT_SECURITYEXCEPTION;
		} catch (NoSuchAlgorithmException e) {
			return CRYPTO_DECRYPT_NOSUCHALGO;
		} catch (NoSuchProviderException e) {
			return CRYPTO_DECRYPT_NOSUCHPROVIDER;
		} catch (GeneralSecurityException exception) {
			return CRYPTO_DECRYPT_GENERALEXCEPTION;
		} catch (OutOfMemoryError e) {
			return CRYPTO_DECRYPT_MEMORY;
		} catch (Exception ex) {
			return CRYPTO_DECRYPT_EXCEPTION;
		} finally {
			try {
				if (in != null)  in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				LOG.error("Warnung: Fehler beim Schliessen eines Input/Output-Streams f\u00fcr die Entschl\u00fcsselung");
			}
		}
		return CRYPTO_NOERROR;
	}

	/**
	 * Feeds the cipher one block at a time: each full block read goes through update, and the
	 * first shorter read, or -1 at end of file, leaves the loop for doFinal. For AES the block is
	 * 16 bytes, so a 40-byte file gives two updates and doFinal on the last 8, which with padding
	 * outputs 16 bytes when encrypting. When md is given, every output byte is hashed and the
	 * digest returned; otherwise null.
	 */
	private byte[] crypt(InputStream in, OutputStream out, Cipher cipher,
			MessageDigest md) throws IOException, GeneralSecurityException {
		sErrorMessage = null;
		int blockSize   = cipher.getBlockSize();
		int outputSize  = cipher.getOutputSize(blockSize);
		byte[] inBytes  = new byte[blockSize];
		byte[] outBytes = new byte[outputSize];
		int inLength  = 0;
		int outLength = 0;
		while (true) {
			inLength = in.read(inBytes);
			if (inLength != blockSize) {
				break;
			}
			outLength = cipher.update(inBytes, 0, blockSize, outBytes);
			out.write(outBytes, 0, outLength);
			if (md != null) {
				md.update(outBytes, 0, outLength);
			}
			
		}
		if (inLength > 0) {
			// doFinal handles the remaining bytes and the padding; when decrypting, an invalid
			// padding throws a GeneralSecurityException subtype.
			outBytes = cipher.doFinal(inBytes, 0, inLength);
		} else {
			outBytes = cipher.doFinal();
		}
		out.write(outBytes);
		if (md != null) {
			md.update(outBytes);
			return md.digest();
		} else {
			return null;
		}
	}

	/**
	 * Erzeugt ein Paar aus asymmetrischem Schluessel (RSA)
	 * Nutz- und Privater Schluessel werden in dasselbe Verzeichnis geschrieben
	 * @param sVerzeichnis
	 * @param sPublicKeyName
	 * @param sPrivateKeyName
	 * @return 0 wenn kein Fehler
	 */
	public int generateKeys(String sVerzeichnis, String sPublicKeyName, String sPrivateKeyName) {
		return generateKeys(sVerzeichnis, sVerzeichnis, sPublicKeyName, sPrivateKeyName); 
		
	}

	/**
	 * Erzeugt ein Schluesselpaar und schreibt den Nutzschluessel
	 * in "sPublicVerzeichnis" + sPublicKeyName
	 * und den privaten Schluessel unter
	 * "sPrivateVerzeichnis" + sPrivateKeyName      
	 * @param sPublicVerzeichnis
	 * @param sPrivateVerzeichnis
	 * @param sPublicKeyName
	 * @param sPrivateKeyName
	 * @return 0 wenn kein Fehler
	 */
	public int generateKeys(String sPublicVerzeichnis, String sPrivateVerzeichnis,  String sPublicKeyName, String sPrivateKeyName) {
		sErrorMessage = null;
		// A missing separator is appended so the file names below land inside the directories.
		if (!sPublicVerzeichnis.endsWith("\\") && !sPublicVerzeichnis.endsWith("/")) {
			sPublicVerzeichnis += "/";
		}
		if (!sPrivateVerzeichnis.endsWith("\\") && !sPrivateVerzeichnis.endsWith("/")) {
			sPrivateVerzeichnis += "/";
		}

		int rc = initBouncyCastle(); 
		if (rc != 0) {return rc;}
		try {
			KeyPairGenerator pairgen = KeyPairGenerator.getInstance(XKM_ASYM_ALGO, "BC");
			// The public half is serialized for Encrypt and the private half for Decrypt; readKey
			// reads either back.
			pairgen.initialize(XKM_ASYM_KEYSIZE, new SecureRandom());
			KeyPair keyPair = pairgen.generateKeyPair();
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(sPublicVerzeichnis + sPublicKeyName))) {
				out.writeObject(keyPair.getPublic());
			}
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(sPrivateVerzeichnis + sPrivateKeyName))) {
				out.writeObject(keyPair.getPrivate());
			}
			return CRYPTO_NOERROR;
		} catch (NoSuchAlgorithmException e) {
			// Algorithm and provider errors reuse the encryption codes 8 and 9.
			return CRYPTO_ENCRYPT_NOSUCHALGO;
		} catch (NoSuchProviderException e) {
			return CRYPTO_ENCRYPT_NOSUCHPROVIDER;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return CRYPTO_GENKEY_FILENOTFOUND;
		} catch (IOException e) {
			return CRYPTO_GENKEY_IOEXCEPTION;
		}
	}
	/**
	 * Test-Methode
	 * @param args
	 */
	public static void main(String[] args) {
		String sPublicKey = args[0];
		String sPrivateKey= args[1];
		String sQuelle    = args[2];
		String sZiel      = args[3];
		String sZiel2     = args[4];

		LOG.info("");
		initBouncyCastle();
		long startTime = System.currentTimeMillis();
		Crypto crypto = new Crypto();
		// One encrypt-decrypt round trip; args are public key, private key, plaintext, encrypted
		// file and decrypted file, in that order.
		for (int i=0; i < 1; i++) {
			System.out.print(".");
			int rc = crypto.Encrypt(sPublicKey, sQuelle, sZiel);
			if (rc != 0) {
				LOG.info("Encrypten: " + rc);
			}
			rc = crypto.Decrypt(sPrivateKey, sZiel, sZiel2);
			if (rc != 0) {
				LOG.info("Decrypten: " + rc);
			}
		}
		long stopTime    = System.currentTimeMillis();
		long diffTime    = stopTime - startTime;
		SimpleDateFormat formatter = new SimpleDateFormat("mm:ss.SSS");
		LOG.info("\nDiffTime: " + formatter.format(new Date(diffTime)));
	}
}
