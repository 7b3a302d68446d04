/*
 * Package-private hashing helpers: they get a MessageDigest by name, hash a whole byte array with
 * it, and render the bytes as lowercase hex.
 */
package breeze.codec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Digests {

    /**
     * HEX
     * @param bytes 字节数组
     * @return 字符串
     */
    static String toHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();

        for (byte b : bytes) {
            // Masking with 0xff turns a signed byte into 0..255, so -1 becomes 255 and prints
            // "ff". Values below 16 print a single digit, so a 0 is prepended: 10 gives "0a".
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() < 2) {
                hexString.append(0);
            }
            hexString.append(hex);
        }

        return hexString.toString();
    }

    static MessageDigest md5Digest() {
        return getDigest("MD5");
    }

    private static MessageDigest getDigest(String algorithm) {
        // Stays null if the platform lacks the algorithm, and digest() then returns null too.
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return messageDigest;
    }

    static byte[] digest(MessageDigest digest, byte[] data) {
        byte[] output = null;
        if (digest != null) {
            digest.update(data);
            output = digest.digest();
        }
        return output;
    }

    static MessageDigest sha256Digest() {
        return getDigest("SHA-256");
    }

}
