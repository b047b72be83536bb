/*
 * Plaintext of an image message; constructing it sets type to IMAGE for parsing back.
 */
package com.im.e2ee.content

/**
 * 图片消息：图片文件用 aeskey 加密后上传，url 为上传后的远程地址
 */
class ImageMessageBean : MessageBean(MessageBeanType.IMAGE) {
    var name: String = ""
    var aeskey: String = ""
    var width: Int = 0
    var height: Int = 0
    var url: String? = null
}
