/*
 * Hashes bytes with SHA-256 and returns 64 lowercase hex characters.
 */
package breeze.codec;

public class Sha256Util {
    public static String sha256(byte[] data) {
        return toHex(Digests.digest(Digests.sha256Digest(), data));
    }

    public static String toHex(byte[] bytes) {
        return Digests.toHex(bytes);
    }
}
