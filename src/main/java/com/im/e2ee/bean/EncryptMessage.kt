/*
 * Holds three strings, r, k and m, as one value, with data-class equality and copy.
 */
package com.im.e2ee.bean

data class EncryptMessage(val r: String, val k: String, val m: String)
