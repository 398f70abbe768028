/*
 * encryptPassword and decryptPassword share two helpers. deriveKeys splits one SHA-512 digest into
 * an AES key and a MAC key, and mac signs the leading IV and cipher text bytes of a buffer.
 * Encryption draws a fresh IV from the instance's SecureRandom. Decryption checks the length and
 * the MAC before any AES step, so a wrong key fails on the MAC.
 */
package com.lanravo.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC with an HMAC-SHA256 over IV and cipher text. Both keys come from SHA-512 of the key
 * string. The result is Base64 of IV | cipher text | MAC.
 */
public class CryptoUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int IV_LENGTH = 16;
    private static final int MAC_LENGTH = 32;

    private final SecureRandom random = new SecureRandom();

    public String encryptPassword(String text, String key) throws GeneralSecurityException {
        byte[][] keys = deriveKeys(key);
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(text.getBytes(UTF8));

        // Worked size: "abc" is 3 bytes, padded to one 16-byte block, so out is 16 + 16 + 32 = 64
        // bytes and the Base64 text is 88 characters.
        byte[] out = new byte[IV_LENGTH + cipherText.length + MAC_LENGTH];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
        // The MAC covers only the IV and cipher text, the bytes already copied into out.
        byte[] mac = mac(keys[1], out, IV_LENGTH + cipherText.length);
        System.arraycopy(mac, 0, out, IV_LENGTH + cipherText.length, MAC_LENGTH);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * @throws GeneralSecurityException when the text was not encrypted with this key or was altered
     */
    public String decryptPassword(String encrypted, String key) throws GeneralSecurityException {
        byte[] in;
        try {
            in = Base64.decode(encrypted, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not Base64", e);
        }
        // The cipher text is whatever lies after the IV and before the last 32 bytes; input of 48
        // bytes or fewer leaves none and is rejected.
        int cipherLength = in.length - IV_LENGTH - MAC_LENGTH;
        if (cipherLength <= 0) {
            throw new GeneralSecurityException("Too short");
        }
        byte[][] keys = deriveKeys(key);
        byte[] mac = mac(keys[1], in, IV_LENGTH + cipherLength);
        // MessageDigest.isEqual takes time that does not depend on where the bytes differ, and the
        // check runs before decrypting, so altered input never reaches the cipher.
        if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(in, IV_LENGTH + cipherLength, in.length))) {
            throw new GeneralSecurityException("Wrong key or altered text");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "AES"),
                new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, cipherLength), UTF8);
    }

    /**
     * A missing key (a device without ANDROID_ID) is taken as the empty string.
     */
    private static byte[][] deriveKeys(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-512").digest((key == null ? "" : key).getBytes(UTF8));
        // The first 32 bytes form the AES-256 key and the last 32 form the HMAC-SHA256 key.
        return new byte[][]{Arrays.copyOfRange(digest, 0, 32), Arrays.copyOfRange(digest, 32, 64)};
    }

    private static byte[] mac(byte[] key, byte[] data, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(data, 0, length);
        return mac.doFinal();
    }
}
