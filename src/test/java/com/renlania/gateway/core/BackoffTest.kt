/*
 * Pins Backoff.delayMs. Failures 0 and 1 both give the base, each further failure doubles it (5
 * gives 16 s), and the result never exceeds the cap, even for huge counts or a cap below the base.
 */
package com.renlania.gateway.core

import org.junit.Assert.assertEquals
import org.junit.Test

class BackoffTest {
    @Test
    fun `delay doubles per failure and stays under the cap`() {
        assertEquals(1_000L, Backoff.delayMs(0, 1_000, 60_000))
        assertEquals(1_000L, Backoff.delayMs(1, 1_000, 60_000))
        assertEquals(16_000L, Backoff.delayMs(5, 1_000, 60_000))
        assertEquals(60_000L, Backoff.delayMs(7, 1_000, 60_000))
        assertEquals(60_000L, Backoff.delayMs(1_000, 1_000, 60_000))
        assertEquals(500L, Backoff.delayMs(0, 1_000, 500))
    }
}
