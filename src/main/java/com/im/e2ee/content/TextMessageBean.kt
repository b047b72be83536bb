/*
 * Plaintext of a text message; constructing it sets type to TEXT.
 */
package com.im.e2ee.content

/**
 * 文本消息
 */
class TextMessageBean : MessageBean(MessageBeanType.TEXT) {
    var text: String? = null
}
