/*
 * Encrypts and decrypts byte arrays with DES or triple-DES in CBC mode, for a small fixed set of
 * algorithm names. Each call maps the name to its key algorithm, builds a Cipher from the key and
 * IV, and runs it in one pass. Unknown names and any cryptographic failure give null instead of an
 * exception.
 */
package breeze.codec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {
    /**
     * Maps each accepted transformation to the key algorithm that SecretKeySpec needs. For
     * example, "DESede/CBC/PKCS7Padding" gives "DESede". Any other name gives null, and encrypt
     * and decrypt then return null.
     */
    private static String normalizeAlgorithm(String algorithm) {//归一化
        switch (algorithm) {
            case "DES":
            case "DES/CBC/PKCS5Padding":
            case "DES/CBC/PKCS7Padding":
                return "DES";
            case "DESede":
            case "DESede/CBC/PKCS5Padding":
            case "DESede/CBC/PKCS7Padding":
                return "DESede";
        }
        return null;
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, String algorithm) {
        byte[] result = null;
        String keyAlgorithm = normalizeAlgorithm(algorithm);
        if (keyAlgorithm != null) {
            try {
                // A bare "DES" or "DESede" means CBC with PKCS5 padding, the mode that takes the IV.
                Cipher cipher = Cipher.getInstance(algorithm.equals(keyAlgorithm) ? keyAlgorithm + "/CBC/PKCS5Padding" : algorithm);
                // The IV must be one cipher block, which is 8 bytes for both DES and DESede. A
                // wrong IV or key length makes init throw, and the catch turns that into a null
                // result.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, keyAlgorithm), new IvParameterSpec(iv));
                result = cipher.doFinal(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv, String algorithm) {
        byte[] result = null;
        String keyAlgorithm = normalizeAlgorithm(algorithm);
        if (keyAlgorithm != null) {
            try {
                Cipher cipher = Cipher.getInstance(algorithm.equals(keyAlgorithm) ? keyAlgorithm + "/CBC/PKCS5Padding" : algorithm);
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, keyAlgorithm), new IvParameterSpec(iv));
                result = cipher.doFinal(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
