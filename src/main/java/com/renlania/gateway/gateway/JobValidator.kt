package com.renlania.gateway.gateway

import com.renlania.gateway.api.RemoteJob

/**
 * Decides whether a fetched job can be sent: it needs a valid job id, a
 * usable recipient phone number, and a non-empty message of allowed length.
 */
object JobValidator {

    /** Longest job id worth allowing. */
    const val MAX_JOB_ID_LENGTH = 200

    /** Longest message text accepted. */
    const val MAX_MESSAGE_LENGTH = 1_600

    /** Formatting characters stripped from a recipient number. */
    private const val SEPARATORS = " -().\u00a0\t"

    /** An optional leading `+` followed by 3 to 15 digits. */
    private val phonePattern = Regex("^\\+?[0-9]{3,15}$")

    /** What can be wrong with a job, as a stable code plus a person-readable message. */
    data class Problem(val code: String, val message: String)

    /** A job id is valid when it is not blank and not longer than [MAX_JOB_ID_LENGTH]. */
    fun isValidJobId(jobId: String): Boolean =
        jobId.isNotBlank() && jobId.length <= MAX_JOB_ID_LENGTH

    /** Null when the job can be sent; otherwise the reason it cannot. */
    fun validate(job: RemoteJob): Problem? {
        // Normalizing first means input made only of separators or blanks, such as " - ", counts
        // as missing rather than malformed.
        val cleaned = normalizeRecipient(job.to)
        if (cleaned.isEmpty()) {
            return Problem("INVALID_RECIPIENT", "The job has no recipient phone number.")
        }
        // Example: "+1 (555) 123-4567" normalizes to "+15551234567", eleven digits, which passes;
        // a "+" anywhere but first fails.
        if (!phonePattern.matches(cleaned)) {
            return Problem("INVALID_RECIPIENT", "The recipient is not a valid phone number.")
        }
        // A message of only whitespace is rejected as empty, not sent.
        if (job.message.isBlank()) {
            return Problem("EMPTY_MESSAGE", "The job has no message text.")
        }
        // Length counts UTF-16 chars, so 1,600 emoji-heavy text may hold fewer visible characters.
        if (job.message.length > MAX_MESSAGE_LENGTH) {
            return Problem("MESSAGE_TOO_LONG", "The message is longer than $MAX_MESSAGE_LENGTH characters.")
        }
        return null
    }

    /**
     * The recipient with formatting characters removed (spaces, dashes, brackets,
     * dots, tabs) but a leading `+` kept.
     */
    fun normalizeRecipient(raw: String): String =
        raw.trim().filterNot { it in SEPARATORS }
}
