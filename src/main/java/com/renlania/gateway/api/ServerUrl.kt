/*
 * Checks a server base URL typed by the user, step by step: it must be non-blank, use HTTPS, parse
 * with OkHttp, and have no credentials, query or fragment. The first check that fails decides
 * which user-facing message Invalid carries, and a URL that passes is returned with a trailing
 * slash.
 */
package com.renlania.gateway.api

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Validates a server base URL. Cleartext is rejected before any connection is attempted. */
object ServerUrl {

    sealed interface Result {
        data class Valid(val url: HttpUrl) : Result
        data class Invalid(val reason: String) : Result
    }

    fun validate(input: String): Result {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return Result.Invalid("Enter the server base URL.")

        // An explicit http:// gets its own message before the general scheme check.
        if (trimmed.startsWith("http://", ignoreCase = true)) {
            return Result.Invalid("Only HTTPS servers are allowed. Use an https:// URL.")
        }
        if (!trimmed.startsWith("https://", ignoreCase = true)) {
            return Result.Invalid("The URL must start with https://")
        }

        // toHttpUrlOrNull returns null instead of throwing for input it cannot parse, such as a
        // URL with no host.
        val parsed = trimmed.toHttpUrlOrNull()
            ?: return Result.Invalid("This is not a valid URL.")

        if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty()) {
            return Result.Invalid("Do not put credentials in the URL. Use the API token field.")
        }
        // These are null only when absent, so even a bare trailing "?" gives an empty, non-null
        // query and is rejected.
        if (parsed.query != null || parsed.fragment != null) {
            return Result.Invalid("The base URL must not contain a query or fragment.")
        }

        val normalized = if (parsed.encodedPath.endsWith("/")) {
            parsed
        } else {
            parsed.newBuilder().addPathSegment("").build()
        }
        return Result.Valid(normalized)
    }
}
