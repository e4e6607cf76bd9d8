// Stand-in for the protection layer's resource stream: it reads the wrapped stream unchanged and decrypts nothing.
package qjx.cxt;

import java.io.FilterInputStream;
import java.io.InputStream;

public class m extends FilterInputStream {

    public m(InputStream in) {
        super(in);
    }
}
