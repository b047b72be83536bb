/*
 * Picks the bean class for a type number; every value but IMAGE gives TextMessageBean.
 */
package com.im.e2ee.content

/**
 * MessageBean.type 的取值与对应的类
 */
object MessageBeanType {
    const val TEXT = 1
    const val IMAGE = 2

    fun getClassByType(type: Int): Class<out MessageBean> = when (type) {
        IMAGE -> ImageMessageBean::class.java
        else -> TextMessageBean::class.java
    }
}
