package com.renlania.gateway.core

/**
 * Pure exponential-backoff math used to space out retries.
 *
 * The delay before retrying after the Nth failure grows as
 * `baseMs * 2^(N-1)`, clamped to `maxMs`. This is pure wall-clock-free
 * arithmetic, so it unit-tests without Android.
 */
object Backoff {
    /** @param failures the number of failures so far (1-based). */
    fun delayMs(failures: Int, baseMs: Long, maxMs: Long): Long {
        // Zero or negative failure counts get the base delay, still capped by maxMs.
        if (failures <= 0) return baseMs.coerceAtMost(maxMs)
        // Capping the exponent at 20 keeps the shift small; e.g. base 1000 with 5 failures gives
        // 16000 ms.
        val exponent = (failures - 1).coerceAtMost(20) // guard overflow
        val multiplied = baseMs * (1L shl exponent)
        // A non-positive product means the multiplication wrapped, so the cap is used instead.
        return if (multiplied <= 0L) maxMs else multiplied.coerceAtMost(maxMs)
    }
}
