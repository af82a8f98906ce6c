/*
 * Performs the encrypt, decrypt, key generation and binary encoding functions. The string forms
 * convert text to UTF-8, pass the bytes to crypt and encode the result; on the way back they
 * decode first and build UTF-8 text from the decrypted bytes. crypt sends CFMX_COMPAT to the
 * SHA-256 XOR stream in compat and everything else to a JCE Cipher. There it fills in a default
 * mode and handles salts and IVs that travel in front of the data. Bad arguments surface as
 * InvalidFunctionArgException, and undecodable text as InvalidInputBinaryException.
 */
package coldfusion.runtime;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.Locale;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypt/Decrypt(Binary), GenerateSecretKey, GeneratePBKDFKey and BinaryEncode/Decode.
 * An algorithm is CFMX_COMPAT (a symmetric XOR stream keyed by the key string, the default) or a
 * JCE transformation such as "AES", "AES/CBC/PKCS5Padding", "DESEDE" or "PBEWithMD5AndDES";
 * a JCE key is given Base64-encoded (a PBE key is the password). A block mode other than ECB
 * without an IV gets a random IV that is put in front of the cipher text, and Decrypt takes it
 * from there. For PBE algorithms the IV argument is the salt and ivSpecType the iteration count.
 * Text is encoded as UU, Base64, Base64URL or Hex.
 */
public final class Encryptor {

    public static final String CFMX_COMPAT = "CFMX_COMPAT";

    private Encryptor() {
    }

    /**
     * Text becomes UTF-8 bytes before encryption, so decrypt needs the same key, algorithm,
     * encoding, IV and iteration count to get it back.
     */
    public static String encrypt(String text, String key, String algorithm, String encodingType, byte[] iv, int ivSpecType) {
        byte[] out = encrypt(text.getBytes(StandardCharsets.UTF_8), key, algorithm, iv, ivSpecType);
        return binaryEncode(out, encodingType);
    }

    /**
     * encryptedText is decoded first, so text that does not fit encodingType fails in binaryDecode
     * before any cipher is built.
     */
    public static String decrypt(String encryptedText, String key, String algorithm, String encodingType, byte[] iv, int ivSpecType) {
        byte[] in = binaryDecode(encryptedText, encodingType);
        return new String(decrypt(in, key, algorithm, iv, ivSpecType), StandardCharsets.UTF_8);
    }

    public static byte[] encrypt(byte[] bytes, String key, String algorithm, byte[] iv, int ivSpecType) {
        return crypt(true, bytes, key, algorithm, iv, ivSpecType);
    }

    public static byte[] decrypt(byte[] bytes, String key, String algorithm, byte[] iv, int ivSpecType) {
        return crypt(false, bytes, key, algorithm, iv, ivSpecType);
    }

    /**
     * Chooses between compat and a JCE Cipher, then builds the key and parameters. Any JCE failure
     * or bad Base64 key is reported as a bad third argument of Encrypt or Decrypt.
     */
    private static byte[] crypt(boolean encrypt, byte[] data, String key, String algorithm, byte[] iv, int ivSpecType) {
        // Null, empty or CFMX_COMPAT in any case selects the XOR stream, which ignores iv and
        // ivSpecType.
        if (algorithm == null || algorithm.length() == 0 || algorithm.equalsIgnoreCase(CFMX_COMPAT)) {
            return compat(data, key);
        }
        String transformation = algorithm.trim();
        // The part before the first slash names the algorithm, e.g. "AES" from
        // "AES/CBC/PKCS5Padding". It picks the key type and decides the PBE branch.
        String base = transformation.split("/")[0];
        boolean pbe = base.toUpperCase(Locale.ROOT).startsWith("PBE");
        // A bare block cipher name gets ECB with PKCS5 padding, so "AES" becomes
        // "AES/ECB/PKCS5Padding". PBE names and RC4/ARCFOUR stay as given.
        if (!transformation.contains("/") && !pbe && !base.equalsIgnoreCase("RC4") && !base.equalsIgnoreCase("ARCFOUR")) {
            transformation = base + "/ECB/PKCS5Padding";
        }
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKey secret;
            AlgorithmParameterSpec spec = null;
            boolean ivInData = false;
            if (pbe) {
                // For PBE, the key argument is the password itself, not Base64.
                secret = SecretKeyFactory.getInstance(base).generateSecret(new PBEKeySpec(key.toCharArray()));
                if (iv == null) {
                    // The salt is as long as the cipher's block, or 16 bytes when getBlockSize
                    // reports 0, as it does for a cipher without blocks.
                    int saltLen = cipher.getBlockSize() > 0 ? cipher.getBlockSize() : 16;
                    if (encrypt) {
                        iv = new byte[saltLen];
                        new SecureRandom().nextBytes(iv);
                        // The random salt is put in front of the output, so a later decrypt
                        // without a salt can read it back.
                        ivInData = true;
                    } else {
                        // Without a salt, the first saltLen bytes are taken as the salt and the
                        // rest as cipher text, the layout encrypt writes.
                        iv = java.util.Arrays.copyOf(data, saltLen);
                        data = java.util.Arrays.copyOfRange(data, saltLen, data.length);
                    }
                }
                // ivSpecType is the iteration count here; zero or less uses 1000.
                spec = new PBEParameterSpec(iv, ivSpecType > 0 ? ivSpecType : 1000);
            } else {
                // Other keys are trimmed Base64 text. Bad Base64 throws IllegalArgumentException,
                // which the catch below reports.
                secret = new SecretKeySpec(Base64.getDecoder().decode(key.trim()), base);
            }
            // An IV is needed only for an explicit mode other than ECB. A bare name has already
            // been given ECB, so it needs none.
            boolean needsIv = !pbe && transformation.contains("/") && !transformation.toUpperCase(Locale.ROOT).contains("/ECB/");
            if (needsIv && iv == null) {
                // For AES/CBC the block is 16 bytes, so encrypting 20 bytes without an IV yields
                // 16 IV bytes followed by 32 cipher bytes.
                int block = cipher.getBlockSize() > 0 ? cipher.getBlockSize() : 16;
                if (encrypt) {
                    iv = new byte[block];
                    new SecureRandom().nextBytes(iv);
                } else {
                    iv = java.util.Arrays.copyOf(data, block);
                    data = java.util.Arrays.copyOfRange(data, block, data.length);
                }
                // Only encryption marks the IV for prepending; decryption has already cut it off
                // the data.
                ivInData = encrypt;
            }
            // A supplied IV is used as is; one whose length does not fit the cipher makes init
            // fail, and that is reported as a bad argument.
            if (needsIv) spec = new IvParameterSpec(iv);
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secret, spec);
            byte[] out = cipher.doFinal(data);
            // The output is the IV or salt followed by the cipher text, the layout the decrypt
            // branches above expect.
            if (ivInData) {
                byte[] withIv = new byte[iv.length + out.length];
                System.arraycopy(iv, 0, withIv, 0, iv.length);
                System.arraycopy(out, 0, withIv, iv.length, out.length);
                out = withIv;
            }
            return out;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new InvalidFunctionArgException(encrypt ? "Encrypt" : "Decrypt", 3, algorithm,
                    "an algorithm, key and IV that fit together: " + e.getMessage());
        }
    }

    /** CFMX_COMPAT: XOR with a byte stream drawn from the SHA-256 chain of the key; its own inverse. */
    private static byte[] compat(byte[] data, String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Bytes 0 to 31 are XORed with SHA-256 of the UTF-8 key, and each further 32 use the
            // digest of the previous block. The same key therefore always gives the same stream,
            // and the output is as long as the input.
            byte[] block = md.digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                int j = i % block.length;
                if (j == 0 && i > 0) block = md.digest(block);
                out[i] = (byte) (data[i] ^ block[j]);
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new random key for algorithm, Base64-encoded; keysize -1 takes the algorithm's default. */
    public static String generateSecretKey(String algorithm, int keysize) {
        // CFMX_COMPAT has no key generator and is refused up front.
        if (algorithm.equalsIgnoreCase(CFMX_COMPAT)) {
            throw new InvalidFunctionArgException("GenerateSecretKey", 1, algorithm, "a JCE algorithm (CFMX_COMPAT takes any string as key)");
        }
        try {
            // Only the name before the first slash is used, so "AES/CBC/PKCS5Padding" makes an AES
            // key.
            KeyGenerator g = KeyGenerator.getInstance(algorithm.split("/")[0]);
            // Any keysize of 0 or less keeps the generator's default size, not only -1.
            if (keysize > 0) g.init(keysize);
            return Base64.getEncoder().encodeToString(g.generateKey().getEncoded());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // With an explicit keysize, the failure is blamed on argument 2 and shows the size;
            // otherwise it is blamed on argument 1 and shows the algorithm.
            throw new InvalidFunctionArgException("GenerateSecretKey", keysize > 0 ? 2 : 1, keysize > 0 ? keysize : algorithm, e.getMessage());
        }
    }

    /** A new random triple-DES key written in the given binary encoding. */
    public static String generate3DesKey(String encoding) {
        try {
            return binaryEncode(KeyGenerator.getInstance("DESede").generateKey().getEncoded(), encoding);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A key derived from password and salt (for example PBKDF2WithHmacSHA256), Base64-encoded. */
    public static String generatePBKDFKey(String algorithm, String password, String salt, int itercount, int keysize) {
        try {
            // The salt is used as its UTF-8 bytes, and keysize is the key length in bits, so 256
            // gives 32 bytes, or 44 Base64 characters.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), itercount, keysize);
            return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Every failure, including an empty salt or a non-positive iteration count or key
            // size, is reported against argument 1.
            throw new InvalidFunctionArgException("GeneratePBKDFKey", 1, algorithm, e.getMessage());
        }
    }

    /** A binary value (byte[] or a string of it) written as UU, Base64, Base64URL or Hex text. */
    public static String binaryEncode(Object inputbinary, String encoding) {
        // Anything other than byte[] is cast to a string and taken as its UTF-8 bytes.
        byte[] b = inputbinary instanceof byte[] ? (byte[]) inputbinary : Cast._String(inputbinary).getBytes(StandardCharsets.UTF_8);
        switch (encoding.trim().toUpperCase(Locale.ROOT)) {
            case "HEX":
                StringBuilder sb = new StringBuilder(b.length * 2);
                // Each byte gives two upper-case digits, high nibble first. Masking with 15 drops
                // the sign, so byte -1 gives "FF" and 60 gives "3C".
                for (byte x : b) sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 15, 16))).append(Character.toUpperCase(Character.forDigit(x & 15, 16)));
                return sb.toString();
            case "BASE64":
                return Base64.getEncoder().encodeToString(b);
            case "BASE64URL":
                // The URL-safe alphabet, without trailing '=' padding.
                return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
            case "UU":
                return uuencode(b);
            default:
                throw new InvalidFunctionArgException("BinaryEncode", 2, encoding, "UU, Base64, Base64URL or Hex");
        }
    }

    /**
     * Turns encoded text back into bytes. Every IllegalArgumentException from the decoders,
     * including the hex checks below, is reported as InvalidInputBinaryException with the original
     * text.
     */
    public static byte[] binaryDecode(String inputbinary, String encoding) {
        try {
            switch (encoding.trim().toUpperCase(Locale.ROOT)) {
                case "HEX":
                    // Hex accepts either letter case and surrounding whitespace, but needs an even
                    // count of digits.
                    String h = inputbinary.trim();
                    if (h.length() % 2 != 0) throw new IllegalArgumentException("odd length");
                    byte[] out = new byte[h.length() / 2];
                    for (int i = 0; i < out.length; i++) {
                        int hi = Character.digit(h.charAt(2 * i), 16), lo = Character.digit(h.charAt(2 * i + 1), 16);
                        if (hi < 0 || lo < 0) throw new IllegalArgumentException("not hex");
                        out[i] = (byte) (hi << 4 | lo);
                    }
                    return out;
                case "BASE64":
                    // The MIME decoder skips line breaks and other characters outside the Base64
                    // alphabet, so wrapped text decodes.
                    return Base64.getMimeDecoder().decode(inputbinary.trim());
                case "BASE64URL":
                    // Padding is optional here, so unpadded Base64URL output from binaryEncode
                    // decodes.
                    return Base64.getUrlDecoder().decode(inputbinary.trim());
                case "UU":
                    return uudecode(inputbinary);
                default:
                    throw new InvalidFunctionArgException("BinaryDecode", 2, encoding, "UU, Base64, Base64URL or Hex");
            }
        } catch (IllegalArgumentException e) {
            throw new InvalidInputBinaryException(inputbinary, "BinaryDecode");
        }
    }

    /** uuencoded lines of up to 45 bytes, each led by its length character. */
    private static String uuencode(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < b.length; off += 45) {
            // A full line holds 45 bytes, written as the length character 'M' and 60 data
            // characters; the last line holds the rest. Empty input gives an empty string.
            int n = Math.min(45, b.length - off);
            sb.append(uuChar(n));
            for (int i = 0; i < n; i += 3) {
                // Positions past the line's end read as 0, so a final group of 1 or 2 bytes still
                // writes 4 characters. The length character tells the decoder how many bytes are
                // real.
                int c0 = b[off + i] & 255, c1 = i + 1 < n ? b[off + i + 1] & 255 : 0, c2 = i + 2 < n ? b[off + i + 2] & 255 : 0;
                sb.append(uuChar(c0 >> 2)).append(uuChar((c0 << 4 | c1 >> 4) & 63))
                  .append(uuChar((c1 << 2 | c2 >> 6) & 63)).append(uuChar(c2 & 63));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static char uuChar(int v) {
        // Values are shifted by 32 into printable characters, but 0 becomes the backquote, so no
        // data character is a space.
        return v == 0 ? '`' : (char) (v + 32);
    }

    private static byte[] uudecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Any line ending is accepted and empty lines are skipped.
        for (String line : s.split("\r\n|\r|\n")) {
            if (line.length() == 0) continue;
            // Subtracting 32 and masking with 63 maps both space and backquote to 0, so either
            // form decodes; '#' gives a length of 3.
            int n = (line.charAt(0) - 32) & 63;
            int[] q = new int[4];
            for (int i = 1, got = 0; got < n; i += 4) {
                // Characters missing at the end of a short line read as 0.
                for (int k = 0; k < 4; k++) q[k] = i + k < line.length() ? (line.charAt(i + k) - 32) & 63 : 0;
                int[] bytes = {q[0] << 2 | q[1] >> 4, (q[1] << 4 | q[2] >> 2) & 255, (q[2] << 6 | q[3]) & 255};
                // Only the first n bytes of a line are written, which drops the filler bytes of
                // its last group.
                for (int k = 0; k < 3 && got < n; k++, got++) out.write(bytes[k]);
            }
        }
        return out.toByteArray();
    }

    /** A character set that Java does not know. */
    public static class InvalidCharacterEncodingException extends ExpressionException {
        public InvalidCharacterEncodingException(Throwable cause) {
            super(cause);
        }
    }

    /** A value that is not binary data in the form functionName expects. */
    public static class InvalidInputBinaryException extends ExpressionException {
        public String value;
        public String functionName;

        public InvalidInputBinaryException(String value, String functionName) {
            this.value = value;
            this.functionName = functionName;
        }
    }
}
