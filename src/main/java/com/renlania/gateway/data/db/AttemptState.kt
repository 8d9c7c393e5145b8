package com.renlania.gateway.data.db

/**
 * The wire string is the external form and must stay stable.
 */
enum class AttemptState(val wire: String) {
    /**
     * Attempts still in this state are treated as unfinished by the finished-attempt predicate.
     */
    SENDING("sending"),
    /** handed to the OS for carrier submission; NOT proof of receipt. */
    SENT("sent"),
    FAILED("failed"),
    /** crash recovery or unconfirmed/ambiguous outcome. */
    UNKNOWN("unknown");
}
