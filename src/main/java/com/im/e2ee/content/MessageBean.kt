package com.im.e2ee.content

/**
 * 加密消息的明文内容；type 决定解密后用哪个子类解析（见 MessageBeanType）
 */
open class MessageBean(var type: Int = 0)
