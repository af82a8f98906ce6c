/*
 * Calls Encryptor's static methods in two forms. The string form takes text, key, algorithm,
 * encoding and two more arguments, given here as null and 0. The byte form takes data, password,
 * algorithm, salt and an iteration count. A decrypt round trip works only when it is given the
 * same algorithm, encoding, salt and count as the encrypt. The same file also tests the
 * binaryEncode and binaryDecode pair and the LSCurrencyFunctions singleton.
 */
package coldfusion.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import org.junit.jupiter.api.Test;

/** Encrypt/Decrypt with each kind of algorithm, the binary encodings and currency formatting. */
class EncryptorTest {

    @Test
    void roundTrips() {
        String compat = Encryptor.encrypt("secret text", "key", "CFMX_COMPAT", "UU", null, 0);
        assertEquals("secret text", Encryptor.decrypt(compat, "key", "CFMX_COMPAT", "UU", null, 0));
        // A wrong key with CFMX_COMPAT does not throw. It returns different text.
        assertNotEquals("secret text", Encryptor.decrypt(compat, "other", "CFMX_COMPAT", "UU", null, 0));

        // The generated AES key is a string, and the later AES calls use it as their key.
        String aesKey = Encryptor.generateSecretKey("AES", 128);
        String ecb = Encryptor.encrypt("hello", aesKey, "AES", "Hex", null, 0);
        assertEquals("hello", Encryptor.decrypt(ecb, aesKey, "AES", "Hex", null, 0));
        // without an IV, CBC puts a random one in front, so two encryptions differ and both decrypt
        String cbc1 = Encryptor.encrypt("hello", aesKey, "AES/CBC/PKCS5Padding", "Base64", null, 0);
        String cbc2 = Encryptor.encrypt("hello", aesKey, "AES/CBC/PKCS5Padding", "Base64", null, 0);
        assertNotEquals(cbc1, cbc2);
        assertEquals("hello", Encryptor.decrypt(cbc2, aesKey, "AES/CBC/PKCS5Padding", "Base64", null, 0));

        byte[] salt = "12345678".getBytes(StandardCharsets.US_ASCII);
        // Decrypt gets the same 8-byte salt and 100 iterations the encrypt used.
        byte[] pbe = Encryptor.encrypt("data".getBytes(), "password", "PBEWithMD5AndDES", salt, 100);
        assertArrayEquals("data".getBytes(), Encryptor.decrypt(pbe, "password", "PBEWithMD5AndDES", salt, 100));

        // A key string that is not a valid key for AES is refused, as is a negative size for
        // generateSecretKey.
        assertThrows(InvalidFunctionArgException.class, () -> Encryptor.encrypt("x", "not a key", "AES", "Hex", null, 0));
        assertThrows(InvalidFunctionArgException.class, () -> Encryptor.generateSecretKey("CFMX_COMPAT", -1));
        // A 256-bit key is 32 bytes. Base64 writes ceil(32/3) = 11 groups of 4 characters, which
        // makes 44 characters.
        assertEquals(44, Encryptor.generatePBKDFKey("PBKDF2WithHmacSHA256", "pw", "salt", 1000, 256).length());
    }

    @Test
    void pbeWithoutSaltDecrypts() {
        // With the string form, PBE still round-trips when no salt is given.
        String pbe = Encryptor.encrypt("data", "password", "PBEWithMD5AndDES", "Base64", null, 0);
        assertEquals("data", Encryptor.decrypt(pbe, "password", "PBEWithMD5AndDES", "Base64", null, 0));
    }

    @Test
    void binaryEncodings() {
        byte[] data = "any carnal pleasure.".getBytes(StandardCharsets.US_ASCII);
        for (String enc : new String[]{"UU", "Base64", "Base64URL", "Hex"}) {
            // Each named encoding must give back the exact bytes it started from. The encoding
            // name is passed as the failure message.
            assertArrayEquals(data, Encryptor.binaryDecode(Encryptor.binaryEncode(data, enc), enc), enc);
        }
        // The encoding name is matched without regard to case, and hex is written in upper case:
        // 10 gives 0A and -1 gives FF.
        assertEquals("0AFF", Encryptor.binaryEncode(new byte[]{10, -1}, "hex"));
        // The UU form ends with a newline.
        assertEquals("#0V%T\n", Encryptor.binaryEncode("Cat".getBytes(), "UU"));
        // 'G' is not a hex digit.
        assertThrows(Encryptor.InvalidInputBinaryException.class, () -> Encryptor.binaryDecode("0G", "Hex"));
        assertThrows(InvalidFunctionArgException.class, () -> Encryptor.binaryEncode(data, "rot13"));
    }

    @Test
    void currencies() {
        LSCurrencyFunctions c = LSCurrencyFunctions.getCurrencyFuncInstance();
        // "local" writes the currency symbol, and "international" writes the three-letter code
        // before the amount.
        assertEquals("$1,234.50", c.LSCurrencyFormat(Locale.US, 1234.5, "local"));
        assertEquals("USD 1,234.50", c.LSCurrencyFormat(Locale.US, 1234.5, "international"));
        // Parsing drops the symbol, the grouping and the trailing zero, and returns the number as
        // a string.
        assertEquals("1234.5", c.LSParseCurrency(Locale.US, "$1,234.50"));
        // For Germany, '.' groups thousands and ',' marks the decimal part.
        assertEquals("1234.5", c.LSParseCurrency(Locale.GERMANY, "EUR 1.234,50"));
        assertTrue(c.IsCurrency(Locale.US, "12"));
        assertThrows(coldfusion.runtime.locale.CFLocaleCurrencyFormatException.class, () -> c.LSParseCurrency(Locale.US, "twelve"));
        // isEuroZoneCountry returns the Locale for a euro country and null for any other.
        assertEquals(Locale.GERMANY, c.isEuroZoneCountry("de_DE"));
        assertNull(c.isEuroZoneCountry("en_US"));
    }
}
