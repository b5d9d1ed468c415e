/*
 * Serializable work shift with a random UUID id; a null end marks it open, so its duration runs up
 * to now.
 */
package com.zalvivan.earnings

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ShiftRecord(
    val id: String = UUID.randomUUID().toString(),
    val start: Long,
    val end: Long? = null
) {
    fun durationMs(now: Long = System.currentTimeMillis()): Long =
        (end ?: now) - start
}
