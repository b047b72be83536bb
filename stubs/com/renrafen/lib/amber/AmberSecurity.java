// Stands in for the native library libamber_security behind com.renrafen.lib.security.NET (its
// encrypt, decrypt and getSign), written from NET's callers; plain Java, so a server stand-in can use it too.
package com.renrafen.lib.amber;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto of NET, keyed by (version, app id).
 * <ul>
 * <li>encrypt: AES-128/CBC/PKCS5Padding, key = first 16 bytes of SHA-256("amber-aes/" + version + "/" + id),
 * a random 16-byte IV; result = Base64 (standard alphabet, padded, no line breaks) of IV + cipher text.</li>
 * <li>decrypt: the reverse; null when the text is not such a cipher text for this key.</li>
 * <li>sign: for each target, lower-case hex of HMAC-SHA256 over its UTF-8 bytes, key =
 * SHA-256("amber-sign/" + version + "/" + id).</li>
 * </ul>
 * Texts are UTF-8.
 */
public final class AmberSecurity {

    private static final SecureRandom RANDOM = new SecureRandom();

    private AmberSecurity() {
    }

    public static String encrypt(String text, int version, int id) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(version, id), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String encodeText, int version, int id) {
        try {
            byte[] in = Base64.getDecoder().decode(encodeText.trim());
            if (in.length < 32) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(version, id), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public static String[] sign(String[] targets, int version, int id) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sha256("amber-sign/" + version + "/" + id), "HmacSHA256"));
            String[] signs = new String[targets.length];
            for (int i = 0; i < targets.length; i++) {
                StringBuilder hex = new StringBuilder();
                for (byte b : mac.doFinal(targets[i].getBytes(StandardCharsets.UTF_8))) {
                    hex.append(String.format("%02x", b));
                }
                signs[i] = hex.toString();
            }
            return signs;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec aesKey(int version, int id) throws GeneralSecurityException {
        return new SecretKeySpec(Arrays.copyOf(sha256("amber-aes/" + version + "/" + id), 16), "AES");
    }

    private static byte[] sha256(String text) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }
}
