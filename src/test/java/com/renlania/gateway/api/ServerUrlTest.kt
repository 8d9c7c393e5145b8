/*
 * Checks ServerUrl.validate. The input is trimmed, a valid HTTPS URL gets a trailing slash, and
 * blank input, non-HTTPS or missing schemes, malformed URLs, embedded credentials, queries and
 * fragments are each refused with their own reason.
 */
package com.renlania.gateway.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerUrlTest {
    /**
     * The cast throws if the input was accepted, which fails the test.
     */
    private fun reason(input: String) = (ServerUrl.validate(input) as ServerUrl.Result.Invalid).reason

    @Test
    fun `a valid https url gets a trailing slash`() {
        val valid = ServerUrl.validate(" https://gateway.example/base ") as ServerUrl.Result.Valid
        assertEquals("https://gateway.example/base/", valid.url.toString())
    }

    @Test
    fun `cleartext, other schemes, credentials, queries and fragments are refused`() {
        assertEquals("Enter the server base URL.", reason("  "))
        assertTrue(reason("http://gateway.example").startsWith("Only HTTPS"))
        assertEquals("The URL must start with https://", reason("gateway.example"))
        assertEquals("This is not a valid URL.", reason("https://"))
        assertTrue(reason("https://user:pw@gateway.example").startsWith("Do not put credentials"))
        assertTrue(reason("https://gateway.example/?a=1").contains("query or fragment"))
        assertTrue(reason("https://gateway.example/#top").contains("query or fragment"))
    }
}
