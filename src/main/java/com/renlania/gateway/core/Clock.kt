package com.renlania.gateway.core

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Injectable time source so budgets, backoff, and timestamps are deterministically
 * testable. Production uses [system]; tests supply a fake returning a fixed value.
 */
fun interface Clock {
    /**
     * Returns epoch milliseconds in production.
     */
    fun now(): Long

    companion object {
        /**
         * Reads System.currentTimeMillis, so values follow wall-clock changes.
         */
        val system: Clock = Clock { System.currentTimeMillis() }
    }
}

/** Format an epoch-millis timestamp as ISO-8601 UTC, truncated to seconds (e.g. 2026-07-12T11:32:00Z). */
fun Long.toIsoUtc(): String =
    DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(this).truncatedTo(ChronoUnit.SECONDS))
