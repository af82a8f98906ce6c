/*
 * Wraps the JCE calls that the PDF generation services need: RSA decryption, reading eight bytes
 * as a long, non-negative random numbers, and AES text encryption that decrypt reverses given the
 * same secret. encrypt and decrypt share the aes helper, so both sides turn the secret into a key
 * the same way.
 */
package coldfusion.document;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The cryptography of the PDF generation services: RSA for the session ids the services send,
 * and AES (its key the SHA-256 of a text, a random IV before the data, Base64) for texts kept
 * or sent under a secret.
 */
public class PDFgCryptoUtils {
	/**
	 * One shared generator supplies both the random numbers and the IVs.
	 */
	private static final SecureRandom random = new SecureRandom();

	/** The decrypted bytes, or null when they don't decrypt with the key. */
	public static byte[] rsaDecrypt(byte[] data, PrivateKey key) {
		// Every failure, whether a wrong key, bad padding or a wrong length, comes back as null,
		// so callers cannot tell the causes apart.
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (Exception e) {
			return null;
		}
	}

	public static Long byteToLong(byte[] bytes) {
		// Reads the first eight bytes big-endian; fewer than eight bytes throw
		// BufferUnderflowException.
		return ByteBuffer.wrap(bytes).getLong();
	}

	public static long generateRandom() {
		// Clearing the sign bit gives a value from 0 to Long.MAX_VALUE; for example, -1 becomes
		// Long.MAX_VALUE.
		return random.nextLong() & Long.MAX_VALUE;
	}

	public static String encrypt(String text, String secret) {
		try {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher cipher = aes(Cipher.ENCRYPT_MODE, secret, iv);
			byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			// The output is the IV followed by the ciphertext: a 5-byte text pads to one 16-byte
			// block, giving 32 bytes, or 44 Base64 characters.
			byte[] all = Arrays.copyOf(iv, iv.length + data.length);
			System.arraycopy(data, 0, all, iv.length, data.length);
			return Base64.getEncoder().encodeToString(all);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String text, String secret) {
		try {
			byte[] all = Base64.getDecoder().decode(text);
			// The first 16 bytes are the IV; input shorter than that makes the length negative and
			// fails as IllegalStateException.
			Cipher cipher = aes(Cipher.DECRYPT_MODE, secret, Arrays.copyOf(all, 16));
			return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Cipher aes(int mode, String secret, byte[] iv) throws Exception {
		// Only the first 16 bytes of the digest are kept, so the cipher is AES-128.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	/** True when this call added the Bouncy Castle provider. */
	public static boolean addBCProvider() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) != null)
			return false;
		Security.addProvider(new BouncyCastleProvider());
		return true;
	}

	public static void removeBCProvider() {
		// Removes the provider for the whole JVM, whoever added it; the result of addBCProvider
		// tells whether this code was the one that added it.
		Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
	}

	public static PrivateKey createPrivateKeyObj(BigInteger modulus, BigInteger exponent) {
		try {
			// Rebuilds the key from the modulus and the private exponent alone; bad values surface
			// as IllegalStateException.
			return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(modulus, exponent));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
