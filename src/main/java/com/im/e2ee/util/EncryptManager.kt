/*
 * Keeps a device RSA key pair in private SharedPreferences and uses it for hybrid encryption. A
 * fresh AES key encrypts the message text, and the recipient's RSA public key encrypts that AES
 * key. Outgoing messages are built per recipient as EncryptMessage objects. Incoming ones are
 * opened by first decrypting the AES key with the local private key. The key pair is created on
 * the first key lookup, so the first getPublicKey or decryptMsg call stores both keys.
 */
package com.im.e2ee.util

import android.content.Context
import android.util.Pair

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.im.e2ee.bean.EncryptMessage
import com.im.e2ee.bean.UserExtra

/**
 * 主要用于生成公钥和私钥
 * 创建加密消息
 * 解密消息
 */
object EncryptManager {

    /**
     * 获取公钥
     */
    fun getPublicKey(context: Context): String? {
        val sp = context.getSharedPreferences("e2ee_rsa_config", Context.MODE_PRIVATE)
        var publicKey = sp.getString("public", null)
        // A missing or empty public key triggers a new pair, and both halves are stored together
        // so the private key stays matched to the published public key.
        if (publicKey.isNullOrEmpty()) {
            val keyPair = KeyUtil.generateKey()
            val editor = sp.edit()
            editor.putString("public", keyPair.first)
            editor.putString("private", keyPair.second)
            // apply writes to disk asynchronously, but the in-memory preferences return the new
            // values to the next read straight away.
            editor.apply()

            publicKey = keyPair.first
        }

        return publicKey
    }

    /**
     * 获取私钥
     */
    private fun getPrivateKey(context: Context): String? {
        val sp = context.getSharedPreferences("e2ee_rsa_config", Context.MODE_PRIVATE)
        var privateKey = sp.getString("private", null)
        if (privateKey.isNullOrEmpty()) {
            val keyPair = KeyUtil.generateKey()
            val editor = sp.edit()
            editor.putString("public", keyPair.first)
            editor.putString("private", keyPair.second)
            editor.apply()
            privateKey = keyPair.second
        }

        return privateKey
    }

    /**
     * 单聊 创建加密消息
     * @param userId 用户id
     * @param otherPublicKey 对方公钥
     * @param msg 解密消息
     */
    fun createEncryptMsg(userId: String, otherPublicKey: String, msg: String): EncryptMessage {
        val aesKey = KeyUtil.generateAESKey()

        //对方公钥加密
        val encryKey = KeyUtil.encryptData(otherPublicKey, aesKey.toByteArray())
        val encryMsg = KeyUtil.aesEncrypt(aesKey, msg.toByteArray())

        return EncryptMessage(userId, encryKey, encryMsg)
    }

    fun createGroupEncryptMsg(memberKeys: List<Pair<String, String>>, msg: String): List<EncryptMessage> {
        // One AES key is shared by every member, so each EncryptMessage carries the same key
        // wrapped under a different public key; Pair.first is the member ID and Pair.second the
        // public key.
        val aesKey = KeyUtil.generateAESKey()

        // 遍历用户并加密AES密钥和消息
        return memberKeys.map {
            // 使用用户公钥加密 AES 密钥
            val encryKey = KeyUtil.encryptData(it.second, aesKey.toByteArray())
            // 使用 AES 密钥加密消息
            val encryMsg = KeyUtil.aesEncrypt(aesKey, msg.toByteArray())

            // 创建加密消息对象
            EncryptMessage(it.first, encryKey, encryMsg)
        }
    }


    /**
     * 解密消息
     * @param aesKey 加密AES
     * @param msg 加密消息
     */
    fun decryptMsg(context: Context, aesKey: String, msg: String): String {
        // A null RSA result ends early with an empty string, as does a null AES result below, so
        // callers see an empty string when either step yields null.
        val aesK = KeyUtil.decryptData(getPrivateKey(context), aesKey) ?: return ""
        val aesMsg = KeyUtil.aesDecrypt(String(aesK), msg)
        return if (aesMsg != null) {
            String(aesMsg)
        } else ""
    }

    /**
     * 解析用户公钥
     */
    fun parseUserPublicKey(extra: String?): String {
        // Null, empty, or JSON that Gson rejects all yield an empty string instead of a key.
        if (extra == null || extra.isEmpty()) return ""
        return try {
            val type = object : TypeToken<UserExtra>() {}.type
            val userExtra = Gson().fromJson<UserExtra>(extra, type)
            // Gson leaves publicKey null when extra has none
            userExtra.publicKey ?: ""
        } catch (e: JsonParseException) {
            ""
        }
    }
}
