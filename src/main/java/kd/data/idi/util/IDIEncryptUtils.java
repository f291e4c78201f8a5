/*
 * Encrypts and decrypts text with AES-GCM, under a key derived from a configured passphrase.
 * getKey fetches the passphrase and fails with a business exception when it is unset or empty.
 * aesEncrypt and aesDecrypt both pass the passphrase to cipher, which hashes it with SHA-256 into
 * a 256-bit AES key, so a passphrase of any length works. The encrypted output is Base64 of a
 * 12-byte random IV followed by the cipher text and tag, and decryption splits that same layout
 * apart.
 */
package kd.data.idi.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Settings;

/**
 * AES encryption of stored secrets (API config). The key comes from the setting idi.encrypt.key.
 */
public class IDIEncryptUtils {

    private static final String SETTING_KEY = "idi.encrypt.key";
    /**
     * 12 bytes is the standard GCM nonce size; encryption writes, and decryption reads, exactly
     * this many leading bytes.
     */
    private static final int IV_LENGTH = 12;

    public static String getKey() {
        String key = Settings.get(SETTING_KEY, null);
        if (key == null || key.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("未配置加密密钥，请设置%s。", "IDIEncryptUtils_0", "data-idi-core"), SETTING_KEY));
        }
        return key;
    }

    /** Base64 of a random IV followed by the AES-GCM cipher text. */
    public static String aesEncrypt(String plainText, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on each call makes two encryptions of the same text differ; the IV is
            // stored in front of the cipher text, so decryption can recover it.
            new SecureRandom().nextBytes(iv);
            byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
        } catch (GeneralSecurityException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("加密失败：%s", "IDIEncryptUtils_1", "data-idi-core"), e.getMessage()));
        }
    }

    public static String aesDecrypt(String cipherText, String key) {
        try {
            byte[] data = Base64.getDecoder().decode(cipherText);
            // The first 12 decoded bytes are the IV, and the rest, tag included, goes to doFinal.
            // Bad Base64 raises IllegalArgumentException, and a wrong key or altered data raises a
            // GeneralSecurityException; both become the decryption-failure message.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("解密失败：%s", "IDIEncryptUtils_2", "data-idi-core"), e.getMessage()));
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Encryption and decryption both build their cipher here, so the 128-bit tag length and
        // the key derivation always match.
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
