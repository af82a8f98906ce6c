/*
 * Ties code to a known signer in two steps. getTrustedCA loads a CA certificate and accepts it
 * only when its CRC-32 matches an expected value. selfIntegrityChecking then uses that CA to check
 * every class entry of the jar a class was loaded from, judging each entry's certificates through
 * isTrusted, which matches the leaf subject and walks the chain up to the CA. Every failure,
 * including exceptions, yields false or null instead of a throw.
 */
package coldfusion.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;

/**
 * Checks that a library jar is signed, every class in it, by a signer whose certificate chain ends
 * at a trusted CA.
 */
public class SignedJarVerifier {
    private SignedJarVerifier() {
    }

    /**
     * Reads the X.509 certificate at certPath. It is trusted only when the CRC-32 of its encoded
     * form equals checksum; otherwise null.
     */
    public static X509Certificate getTrustedCA(String certPath, long checksum) {
        // A missing file, a parse error or a failed cast all yield null.
        try (InputStream in = new FileInputStream(certPath)) {
            X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            CRC32 crc = new CRC32();
            crc.update(ca.getEncoded());
            return crc.getValue() == checksum ? ca : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the jar that cls was loaded from has every class entry signed by a certificate
     * whose subject names trustedSubject and whose chain verifies against trustedCA.
     */
    public static boolean selfIntegrityChecking(Class cls, X509Certificate trustedCA, String trustedSubject) {
        if (trustedCA == null || cls == null) {
            return false;
        }
        try {
            CodeSource cs = cls.getProtectionDomain().getCodeSource();
            URL location = cs == null ? null : cs.getLocation();
            // A class loaded from a directory or a non-file URL gives false, because only a jar
            // file on disk can be checked.
            if (location == null || !"file".equals(location.getProtocol())) {
                return false;
            }
            File file = new File(location.toURI());
            if (!file.isFile()) {
                return false;
            }
            // Passing true turns on verification, so reading an entry whose digest does not match
            // throws a SecurityException, which the outer catch turns into false.
            try (JarFile jar = new JarFile(file, true)) {
                byte[] buffer = new byte[8192];
                boolean anyClass = false;
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    JarEntry entry = e.nextElement();
                    if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                        continue;
                    }
                    try (InputStream in = jar.getInputStream(entry)) {
                        // An entry's certificates are available only after its data has been read
                        // to the end.
                        while (in.read(buffer) != -1) {
                            // reading the whole entry makes the jar verify its digest
                        }
                    }
                    // One entry without a trusted signer fails the whole jar. Non-class entries
                    // such as resources are never checked.
                    if (!isTrusted(entry.getCertificates(), trustedCA, trustedSubject)) {
                        return false;
                    }
                    anyClass = true;
                }
                // A jar that holds no class entries at all gives false.
                return anyClass;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isTrusted(Certificate[] chain, X509Certificate ca, String subject) {
        if (chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
            return false;
        }
        // The subject is matched as a substring of the leaf certificate's RFC 2253 name.
        if (((X509Certificate) chain[0]).getSubjectX500Principal().getName().indexOf(subject) < 0) {
            return false;
        }
        try {
            // Each certificate must be valid now. If its issuer is the CA, it is verified with the
            // CA's key and the walk succeeds; otherwise it is verified with the next certificate's
            // key. For [leaf, intermediate], the leaf is verified with the intermediate's key,
            // then the intermediate with the CA's key, giving true.
            for (int i = 0; i < chain.length; i++) {
                X509Certificate c = (X509Certificate) chain[i];
                c.checkValidity();
                if (c.getIssuerX500Principal().equals(ca.getSubjectX500Principal())) {
                    c.verify(ca.getPublicKey());
                    return true;
                }
                if (i + 1 < chain.length) {
                    c.verify(chain[i + 1].getPublicKey());
                }
            }
        } catch (Exception e) {
            return false;
        }
        // A chain that ends without naming the CA as an issuer is not trusted.
        return false;
    }
}
