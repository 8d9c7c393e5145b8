/*
 * Checks JobValidator's rules for a job id, a recipient and a message text. Most cases read the
 * problem code that validate returns, where null means the job is acceptable.
 */
package com.renlania.gateway.gateway

import com.renlania.gateway.api.RemoteJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JobValidatorTest {
    /**
     * Builds a job with a fixed id and claim, so only the recipient and the text vary between
     * cases.
     */
    private fun problem(to: String, message: String = "Hello") =
        JobValidator.validate(RemoteJob("job-1", to, message, "claim"))?.code

    @Test
    fun `job ids must be present and not too long`() {
        assertTrue(JobValidator.isValidJobId("job-1"))
        assertFalse(JobValidator.isValidJobId("  "))
        assertFalse(JobValidator.isValidJobId("x".repeat(JobValidator.MAX_JOB_ID_LENGTH + 1)))
    }

    @Test
    fun `recipients are normalized before the phone pattern`() {
        assertEquals("+15551234567", JobValidator.normalizeRecipient(" +1 (555) 123-4567 "))
        // The spaced and bracketed form must pass validate itself, so validate has to match the
        // phone pattern against the normalized recipient, not the raw one.
        assertNull(problem("+1 (555) 123-4567"))
        assertEquals("INVALID_RECIPIENT", problem(" - "))
        assertEquals("INVALID_RECIPIENT", problem("12+345"))
        assertEquals("INVALID_RECIPIENT", problem("not-a-number"))
    }

    @Test
    fun `message text must be present and within the length limit`() {
        assertEquals("EMPTY_MESSAGE", problem("+923000000101", "   "))
        // Text of exactly MAX_MESSAGE_LENGTH passes and one more character fails, so the limit is
        // inclusive.
        assertNull(problem("+923000000101", "x".repeat(JobValidator.MAX_MESSAGE_LENGTH)))
        assertEquals("MESSAGE_TOO_LONG", problem("+923000000101", "x".repeat(JobValidator.MAX_MESSAGE_LENGTH + 1)))
    }
}
