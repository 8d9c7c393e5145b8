@file:JvmName("ClockKt")

package com.renlania.gateway.core

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Format an epoch-millis timestamp as ISO-8601 UTC, truncated to seconds (e.g. 2026-07-12T11:32:00Z). */
fun Long.toIsoUtc(): String =
    DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(this).truncatedTo(ChronoUnit.SECONDS))
