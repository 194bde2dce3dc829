/*
 * Builds an Icon from a stored hash and bytes without rehashing the bytes.
 */
package application.core.icons

object DbIconMapper : (String, ByteArray) -> Icon {
    override fun invoke(hash: String, bytes: ByteArray): Icon {
        return Icon(bytes = bytes, hash = hash)
    }
}
