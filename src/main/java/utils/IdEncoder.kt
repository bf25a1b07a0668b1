/*
 * Hashes text with SHA-256 over its UTF-8 bytes and writes the 32-byte digest as 64 lowercase hex
 * characters, so the same text always gives the same result.
 */
package utils

import java.security.MessageDigest

/** A one-way hex digest, so that what is encoded never shows in the result. */
class IdEncoder private constructor() {
    fun encode(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    companion object {
        private val instance = IdEncoder()

        fun getInstance(): IdEncoder = instance
    }
}
