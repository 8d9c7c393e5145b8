package com.renlania.gateway.gateway

/** Engine settings, re-read before every fetch, send and outbox pass. */
data class EngineConfig(
    val deviceId: String,
    /** -1 sends through the default SMS SIM. */
    val subscriptionId: Int = -1,
    val messageDelayMs: Long = 2_000L,
    val leaseMs: Long = 120_000L,
    val interJobDelayMs: Long = 0L,
    val claimLimit: Int = 10,
    val outboxBackoffBaseMs: Long = 5_000L,
    val outboxBackoffMaxMs: Long = 300_000L,
) {
    /**
     * How long an attempt waits for its send callbacks before it is marked uncertain: one lease,
     * plus a quarter lease for every part after the first.
     */
    fun timeoutFor(partCount: Int): Long = leaseMs + (partCount.coerceAtLeast(1) - 1) * leaseMs / 4
}
