/*
 * Encodes a Regex as a primitive string holding only its pattern, and rebuilds it with toRegex, so
 * regex options are not kept.
 */
package application.core.util.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object RegexSerializer : KSerializer<Regex> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Regex", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Regex) =
        encoder.encodeString(value.pattern)

    /**
     * An invalid pattern string makes toRegex throw PatternSyntaxException on the JVM.
     */
    override fun deserialize(decoder: Decoder) = decoder.decodeString().toRegex()
}
