/*
 * Returns true for every host and session it is asked about. It writes a log line only while the
 * static SslContextSetup.verbose flag is set.
 */
package es.zensavia.transport.key;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

// Fallback host name check that SslContextSetup installs: HTTPS connections consult it when the
// server's certificate does not name the host; it logs the host and the peer when verbose and lets
// the connection go on.
class f implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // The flag is read on each call, so changing it at run time takes effect on the next
        // check.
        if (SslContextSetup.verbose) {
            SslContextSetup.logger().info("Host name {} accepted for peer {}", hostname, session.getPeerHost());
        }
        return true;
    }
}
