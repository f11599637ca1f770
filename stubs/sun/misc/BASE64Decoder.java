// Stand-in for the Java 8 class sun.misc.BASE64Decoder, which Java 17 lacks: only the member
// that TokenCrypto calls, handing on to java.util.Base64's MIME coder.
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {
    public byte[] decodeBuffer(String s) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
