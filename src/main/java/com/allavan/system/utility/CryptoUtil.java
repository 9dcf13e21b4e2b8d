/*
 * Encrypts text as UTF-8 bytes with DESede in ECB mode with PKCS5 padding and returns Base64;
 * decrypt reverses both steps. The key is read from the system property on every call, so changing
 * the property changes the key for the next call.
 */
package com.allavan.system.utility;

import java.nio.charset.Charset;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES 加解密，密文为 Base64 文本；密钥取自系统属性 allavan.datasource.key
 */
public class CryptoUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String KEY_PROPERTY = "allavan.datasource.key";

    public static String encrypt(String text) {
        return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, text.getBytes(UTF8)));
    }

    public static String decrypt(String text) {
        return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text)), UTF8);
    }

    private static byte[] crypt(int mode, byte[] data) {
        String key = System.getProperty(KEY_PROPERTY);
        if (key == null) {
            // No key set is an IllegalStateException, raised before any cipher work.
            throw new IllegalStateException("3DES key is not set: -D" + KEY_PROPERTY + "=<24 bytes>");
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            // The property's UTF-8 bytes are used as the key as they are, with no derivation.
            cipher.init(mode, new SecretKeySpec(key.getBytes(UTF8), "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Every cipher failure, including a wrong key that breaks padding on decrypt, becomes
            // IllegalArgumentException; undecodable Base64 in decrypt already throws that type
            // from the decoder.
            throw new IllegalArgumentException("3DES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
        }
    }
}
