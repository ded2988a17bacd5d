package com.telvevel.base.util.encrypt

import java.security.MessageDigest

/**
 * MD5 of the UTF-8 text, as 32 lowercase hex digits.
 */
fun String.md5(): String {
    return MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
