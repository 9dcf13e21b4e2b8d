package com.allavan.system.utility;

import java.nio.charset.Charset;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES 加解密，密文为 Base64 文本
 */
public class CryptoUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecretKeySpec KEY = new SecretKeySpec("allavan.datasource.3des!".getBytes(UTF8), "DESede");

    public static String encrypt(String text) {
        return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, text.getBytes(UTF8)));
    }

    public static String decrypt(String text) {
        return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text)), UTF8);
    }

    private static byte[] crypt(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException("3DES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed", e);
        }
    }
}
