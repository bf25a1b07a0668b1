/*
 * Makes a random version-4 UUID string of 36 characters, hyphens included, on each call.
 */
package utils

import java.util.UUID

object SessionIds {
    /** A new random id. */
    fun generate(): String = UUID.randomUUID().toString()
}
