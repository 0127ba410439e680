// Stand-in for the Play licensing library (not served): obfuscates stored values with AES, keyed
// by the salt, the application id and the device id; a value stored under another key or with
// other keys does not read back.
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the store key, a newline and the value with AES/CBC under a key and IV split from one
 * SHA-256 digest of salt, application id and device id; the Play library instead derives its key
 * by password-based key generation and uses a fixed IV.
 */
public class AESObfuscator implements Obfuscator {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            if (salt != null) {
                sha.update(salt);
            }
            sha.update(String.valueOf(applicationId).getBytes(StandardCharsets.UTF_8));
            byte[] digest = sha.digest(String.valueOf(deviceId).getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(digest, 0, 16, "AES");
            iv = new IvParameterSpec(digest, 16, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String obfuscate(String original, String storeKey) {
        if (original == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] plain = (storeKey + "\n" + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated, String storeKey) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            String plain = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.NO_WRAP)), StandardCharsets.UTF_8);
            if (!plain.startsWith(storeKey + "\n")) {
                throw new ValidationException("stored under another key: " + storeKey);
            }
            return plain.substring(storeKey.length() + 1);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ValidationException(e.getMessage());
        }
    }
}
