package com.renlania.gateway.core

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
