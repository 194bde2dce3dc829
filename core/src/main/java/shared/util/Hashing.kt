package shared.util

import java.security.MessageDigest

/**
 * SHA-256 helpers for icon hashes: 64 lowercase hex characters.
 */
object Hashing {
    private val SHA256_HEX = Regex("^[0-9a-f]{64}$")

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Throws [IllegalArgumentException] unless every hash is 64 lowercase hex characters, so the
     * hashes are safe to inline into SQL.
     */
    fun requireValidSha256HexHashes(hashes: Collection<String>) {
        hashes.forEach { hash ->
            require(SHA256_HEX.matches(hash)) { "Invalid SHA-256 hex hash '$hash'" }
        }
    }
}
