package com.renlania.gateway.api

/**
 * Failure modes of a server call, kept as separate outcomes.
 *
 * - Every kind except [Rejected] is retryable.
 */
sealed interface ApiError {
    val message: String
    /**
     * Only Rejected opts out of retrying; Unauthorized is still retryable, so a bad token keeps
     * being retried.
     */
    val retryable: Boolean get() = this !is Rejected

    data class Unauthorized(val code: Int) : ApiError {
        override val message = "The server rejected the API token (HTTP $code)."
    }

    data class Rejected(val code: Int, val reason: String?) : ApiError {
        /**
         * With a null reason the message ends in a period instead of a colon and detail.
         */
        override val message = "The server rejected the request (HTTP $code)" +
            (reason?.let { ": $it" } ?: ".")
    }

    /**
     * Invalid and Network carry a caller-supplied message instead of one built from an HTTP code.
     */
    data class Invalid(override val message: String) : ApiError

    data class Server(val code: Int) : ApiError {
        override val message = "The server is temporarily unavailable (HTTP $code)."
    }

    data class Network(override val message: String) : ApiError
}
