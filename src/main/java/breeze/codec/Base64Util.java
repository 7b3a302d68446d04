/*
 * Wraps Android's Base64 codec with DEFAULT flags, which break encoded output into
 * newline-terminated lines.
 */
package breeze.codec;

import android.util.Base64;

public class Base64Util {
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.DEFAULT);
    }

    public static String encodeToString(byte[] data) {
        return new String(encode(data));
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
