/*
 * Pairs RSA with AES: a random 256-bit AES key from generateAESKey encrypts the data, encryptData
 * wraps that key with each recipient's 2048-bit RSA public key, and decryptData unwraps it with
 * the private key. Every key and ciphertext crossing the API is Base64 without line breaks, so
 * encode and decode must match on both sides. AES output carries its own IV in front, so
 * aesDecryptByte needs only the key.
 */
package com.im.e2ee.util

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * RSA（加密 AES 密钥）与 AES（加密消息和文件）工具，密钥与密文都是 Base64 字符串
 */
object KeyUtil {
    private const val RSA = "RSA/ECB/PKCS1Padding"
    private const val AES = "AES/CBC/PKCS5Padding"
    /**
     * 16 bytes, the AES block size, as CBC needs for its IV.
     */
    private const val IV_SIZE = 16

    /**
     * 生成 RSA 密钥对：(公钥, 私钥)
     */
    fun generateKey(): Pair<String, String> {
        val generator = KeyPairGenerator.getInstance("RSA")
        generator.initialize(2048)
        val keyPair = generator.generateKeyPair()
        // Public key in X.509 and private key in PKCS#8 encoding, the forms encryptData and
        // decryptData parse.
        return Pair(encode(keyPair.public.encoded), encode(keyPair.private.encoded))
    }

    fun generateAESKey(): String {
        val generator = KeyGenerator.getInstance("AES")
        generator.init(256)
        return encode(generator.generateKey().encoded)
    }

    /**
     * 公钥加密；公钥无效（如对方没有公钥）时返回空字符串，对方无法解密
     */
    fun encryptData(publicKey: String, data: ByteArray): String = try {
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decode(publicKey)))
        val cipher = Cipher.getInstance(RSA)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        encode(cipher.doFinal(data))
    } catch (e: Exception) {
        ""
    }

    /**
     * 私钥解密，失败返回 null
     */
    fun decryptData(privateKey: String?, data: String): ByteArray? {
        if (privateKey.isNullOrEmpty()) return null
        return try {
            val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(decode(privateKey)))
            val cipher = Cipher.getInstance(RSA)
            cipher.init(Cipher.DECRYPT_MODE, key)
            cipher.doFinal(decode(data))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Unlike aesDecrypt, failures here throw rather than return null.
     */
    fun aesEncrypt(key: String, data: ByteArray): String = encode(aesEncryptByte(key, data))

    fun aesDecrypt(key: String, data: String): ByteArray? = try {
        aesDecryptByte(key, decode(data))
    } catch (e: Exception) {
        null
    }

    /**
     * AES 加密字节：随机 IV 放在密文前
     */
    fun aesEncryptByte(key: String, data: ByteArray): ByteArray {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(AES)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(decode(key), "AES"), IvParameterSpec(iv))
        // Example: 20 data bytes pad to 32, so the result is 16 + 32 = 48 bytes.
        return iv + cipher.doFinal(data)
    }

    fun aesDecryptByte(key: String, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(AES)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(decode(key), "AES"), IvParameterSpec(data, 0, IV_SIZE))
        // Skips the leading IV; input shorter than 16 bytes throws, which aesDecrypt turns into
        // null.
        return cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE)
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decode(text: String) = Base64.decode(text, Base64.NO_WRAP)
}
