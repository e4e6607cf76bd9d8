/*
 * Tests the certificate helpers against keytool-made PEM files whose validity windows differ.
 * Ordering is checked by start date and selection by the current time. The selection results
 * therefore depend on the clock when the tests run.
 */
package es.zensavia.transport.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

// Certificates made with keytool: "old" (2020-01-01, 30 days), "current" (2025-01-01, 36500 days)
// and "expired" (2026-06-01, 10 days).
class bTest {

    /**
     * A missing resource gives a null stream, which makes generateCertificate fail, not this
     * method.
     */
    private static X509Certificate load(String name) throws Exception {
        try (InputStream in = bTest.class.getResourceAsStream("/certificates/" + name + ".pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Nested
    class Fingerprint {

        /**
         * The expected value comes from an external tool, so it pins the hex format to lowercase
         * without colons.
         */
        @Test
        void isTheDigestOfTheEncodedCertificateInHex() throws Exception {
            // openssl x509 -in current.pem -noout -fingerprint -sha256
            assertEquals("945a844eaf6502d52bb5628cf6e9d362fc03fe887621e5c73d85c46376f036c0",
                    b.a(load("current"), "SHA-256"));
        }

        @Test
        void unknownAlgorithmIsUnchecked() throws Exception {
            X509Certificate certificate = load("current");
            assertThrows(IllegalStateException.class, () -> b.a(certificate, "NO-SUCH-DIGEST"));
        }
    }

    @Nested
    class Aliases {

        @Test
        void orderPutsTheNewestValidityStartFirst() throws Exception {
            // The input runs from oldest to newest start, so a correct sort returns it reversed.
            String[] ordered = b.b(new String[] {"old", "current", "expired"},
                    new X509Certificate[] {load("old"), load("current"), load("expired")});
            assertArrayEquals(new String[] {"expired", "current", "old"}, ordered);
        }

        @Test
        void selectionPassesOverAnExpiredCertificate() throws Exception {
            // The first certificate fails checkValidity at run time, so selection falls through to
            // the second. This is the order the sort produces.
            assertEquals("current", b.a(new String[] {"expired", "current", "old"},
                    new X509Certificate[] {load("expired"), load("current"), load("old")}));
        }

        @Test
        void selectionIsNullWhenAllAreExpired() throws Exception {
            // Both fail the check, so the loop ends and returns null.
            assertNull(b.a(new String[] {"expired", "old"},
                    new X509Certificate[] {load("expired"), load("old")}));
        }
    }
}
