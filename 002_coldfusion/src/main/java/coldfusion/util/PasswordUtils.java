/*
 * Provides a singleton that holds the server seed, plus static AES helpers that take a seed as an
 * argument. getSeed reads the seed file lazily, once, and caches the result. setSeed replaces the
 * seed and notifies observers with the new value. addObserver pushes the current seed to a new
 * observer immediately. The encrypt and decrypt helpers never consult the stored seed, so callers
 * choose which seed applies. reEncryptWithNewSeed chains the two helpers to move a stored value
 * from an old seed to a new one.
 */
package coldfusion.util;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords that services keep in their settings files with the server's seed (the
 * "seed" of lib/seed.properties under the server root), and tells the services that observe it
 * the seed: a service gets the current seed as soon as it registers, and the new one whenever
 * setSeed changes it, so it can re-encrypt what it stored.
 *
 * The cipher is AES/CBC/PKCS5Padding with a 128-bit key made from the seed's SHA-256 digest; an
 * encrypted password is the base64 of a random 16-byte IV followed by the cipher text. Empty
 * passwords stay empty.
 */
public class PasswordUtils extends Observable {
    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final PasswordUtils instance = new PasswordUtils();
    /**
     * One shared SecureRandom supplies the IV for every encryption.
     */
    private static final SecureRandom random = new SecureRandom();

    private String seed;
    /**
     * This flag is set before the read is attempted, so a missing or unreadable file is not
     * retried. After that, only setSeed changes the value.
     */
    private boolean seedRead;

    public static PasswordUtils getInstance() {
        return instance;
    }

    /** Registers the observer and hands it the current seed, if there is one. */
    public synchronized void addObserver(Observer o) {
        super.addObserver(o);
        // getSeed runs under the same lock, which is reentrant, and the observer is called while
        // the lock is still held.
        String current = getSeed();
        if (current != null)
            o.update(this, current);
    }

    /** The seed of lib/seed.properties under the server root, read once; null if there is none. */
    public synchronized String getSeed() {
        if (!seedRead) {
            seedRead = true;
            try {
                RuntimeService runtime = ServiceFactory.getRuntimeService();
                // The path is resolved against the runtime's root directory. Any exception,
                // including a missing runtime service, leaves the seed null.
                File file = new File(runtime.getRootDir(), "lib/seed.properties");
                if (file.isFile()) {
                    Properties props = new Properties();
                    try (InputStream in = new FileInputStream(file)) {
                        props.load(in);
                        seed = props.getProperty("seed");
                    }
                }
            } catch (Exception e) {
                // no runtime service or no readable seed file: no seed
                seed = null;
            }
        }
        return seed;
    }

    /** Makes newSeed the seed and tells every observer. */
    public void setSeed(String newSeed) {
        synchronized (this) {
            seed = newSeed;
            seedRead = true;
            // setChanged happens inside the lock. notifyObservers runs outside it, so slow
            // observer callbacks do not block getSeed or addObserver in other threads.
            setChanged();
        }
        notifyObservers(newSeed);
    }

    public static String encryptPassword(String password, String seed) {
        // A null or empty password is returned unchanged, so an unset password stays unset.
        if (password == null || password.length() == 0)
            return password;
        try {
            byte[] iv = new byte[16];
            // A fresh IV on every call makes the same password encrypt to different text each
            // time, so compare stored passwords by decrypting them, not by their text.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // The output is the 16 IV bytes followed by the cipher text. A 5-byte password pads to
            // 16 bytes, giving 32 bytes in total and 44 base64 characters.
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            // Any failure is wrapped unchecked, so callers see an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public static String decryptPassword(String encrypted, String seed) {
        if (encrypted == null || encrypted.length() == 0)
            return encrypted;
        try {
            // Trimming tolerates whitespace around a value from a settings file. The first 16
            // bytes are the IV and the rest is the cipher text.
            byte[] in = Base64.getDecoder().decode(encrypted.trim());
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Malformed base64, input too short for the IV, or a padding failure such as one from
            // a wrong seed all surface as an IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public static String reEncryptWithNewSeed(String encrypted, String oldSeed, String newSeed) {
        // Decrypting with the old seed and encrypting with the new one also gives the result a
        // fresh IV.
        return encryptPassword(decryptPassword(encrypted, oldSeed), newSeed);
    }

    /**
     * A password stored by an older install: only the algorithm of this class can be read, so
     * a password stored with another one is refused.
     */
    public static String reEncryptWithNewSeed(String encrypted, String oldSeed, String newSeed, String oldAlgorithm,
            int majorVersion, int minorVersion) {
        // The old algorithm is compared without case against the full transformation string. A
        // null or empty algorithm counts as this class's own.
        if (oldAlgorithm != null && oldAlgorithm.length() > 0 && !ALGORITHM.equalsIgnoreCase(oldAlgorithm))
            throw new IllegalArgumentException(oldAlgorithm);
        return reEncryptWithNewSeed(encrypted, oldSeed, newSeed);
    }

    /**
     * Whether an install of the given version stored its passwords with the seeded cipher of this
     * class; every version this server migrates from did.
     */
    public static boolean isAESS(int majorVersion, int minorVersion) {
        return true;
    }

    private static SecretKeySpec key(String seed) throws Exception {
        // The first 16 of the 32 SHA-256 bytes make an AES-128 key, so the same seed always yields
        // the same key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((seed == null ? "" : seed).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
