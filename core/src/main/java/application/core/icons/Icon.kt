/*
 * Icon bytes paired with a hash, by default their SHA-256 hex, which serves as the icon's
 * identity.
 */
package application.core.icons

import shared.util.Hashing

class Icon(val bytes: ByteArray, val hash: String = Hashing.sha256Hex(bytes)) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Icon

        // Bytes are ignored here, so equal hashes mean equal icons.
        return hash == other.hash
    }

    override fun hashCode(): Int {
        return hash.hashCode()
    }

    override fun toString(): String {
        return "Icon(bytes=${bytes.contentToString()}, hash=$hash)"
    }


}
