// Stand-in for the protection layer's resource URL handler: it opens the URL it is given unchanged and decrypts nothing.
package qjx.cxt;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL(url.toExternalForm()).openConnection();
    }
}
