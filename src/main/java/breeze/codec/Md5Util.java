/*
 * Hashes bytes with MD5 and returns 32 lowercase hex characters.
 */
package breeze.codec;

public class Md5Util {
    public static String md5(byte[] data) {
        return toHex(Digests.digest(Digests.md5Digest(), data));
    }

    public static String toHex(byte[] bytes) {
        return Digests.toHex(bytes);
    }
}
