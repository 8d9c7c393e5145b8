package com.renlania.gateway.settings

/** Encrypts the API token for storage. */
interface TokenCipher {
    fun encrypt(plain: String): String

    /** Returns null when [encoded] cannot be decrypted. */
    fun decrypt(encoded: String): String?
}
