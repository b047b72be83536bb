/*
 * Holds a user's public key, which cannot be null, and first and last names, which may be null.
 */
package com.im.e2ee.bean

data class UserExtra(
    val publicKey: String,
    val firstName: String?,
    val lastName: String?
)
