// Stand-in for the Java 8 class sun.misc.BASE64Encoder, which Java 17 lacks: only the member
// that TokenCrypto calls, handing on to java.util.Base64's MIME coder.
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {
    public String encode(byte[] bytes) {
        return Base64.getMimeEncoder().encodeToString(bytes);
    }
}
