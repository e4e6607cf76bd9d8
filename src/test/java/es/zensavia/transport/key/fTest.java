/*
 * Checks that the fallback verifier returns true with verbose logging on, using a proxy session
 * rather than a real handshake.
 */
package es.zensavia.transport.key;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import javax.net.ssl.SSLSession;

import org.junit.jupiter.api.Test;

class fTest {

    @Test
    void fallbackLogsTheHostAndPeerAndLetsTheConnectionGoOn() {
        // The proxy answers every SSLSession method with the same string, so only String-returning
        // calls such as getPeerHost work on it.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SSLSession.class}, (proxy, method, arguments) -> "peer.example");
        // The flag is static and shared by all tests, so it is reset in finally even if the
        // assertion fails.
        SslContextSetup.verbose = true;
        try {
            assertTrue(new f().verify("host.example", session));
        } finally {
            SslContextSetup.verbose = false;
        }
    }
}
