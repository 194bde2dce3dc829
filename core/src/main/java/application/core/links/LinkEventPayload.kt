/*
 * Defines the closed set of payloads describing what happened to a link, from opening and
 * bookmarking it locally to sending it to or receiving it from other installations. Because the
 * interface is sealed, a when over it can be exhaustive. Every variant is JvmSerializable, and
 * only the variants that carry names are also marked for kotlinx serialization.
 */
package application.core.links

import application.core.util.JvmSerializable
import kotlinx.serialization.Serializable
import shared.data.MachineType

sealed interface LinkEventPayload : JvmSerializable {
    data object Unknown : LinkEventPayload
    data object OpenedLocally : LinkEventPayload

    data object AddedToBookmarks : LinkEventPayload

    data object RemovedFromBookmarks : LinkEventPayload

    /**
     * This marker does not extend LinkEventPayload; it lets callers match both received variants,
     * with or without a target, in one type check.
     */
    sealed interface ReceivedFromRemote
    data object ReceivedFromRemoteInstallation : LinkEventPayload, ReceivedFromRemote

    @Serializable
    data class ReceivedFromRemoteInstallationWithTarget(
        val targetId: String,
        val targetName: String
    ) : LinkEventPayload, ReceivedFromRemote

    @Serializable
    data class OpenedInLocalTarget(
        val targetName: String
    ) : LinkEventPayload

    /**
     * It carries the same field as OpenedInLocalTarget, but it is a separate type, so the two
     * cases stay distinct when matched.
     */
    @Serializable
    data class OpenedInLocalTargetDirectly(
        val targetName: String
    ) : LinkEventPayload

    data object CopiedToClipboard : LinkEventPayload
    data object SharedWithSystem : LinkEventPayload
    data object DisplayedQrCode : LinkEventPayload
    /**
     * During kotlinx decoding, installationType falls back to MachineType.UNKNOWN when the encoded
     * data omits it.
     */
    @Serializable
    data class SentToRemoteInstallation(
        val installationName: String,
        val installationType: MachineType = MachineType.UNKNOWN
    ) : LinkEventPayload

    @Serializable
    data class SentToRemoteTarget(
        val installationName: String,
        val installationType: MachineType = MachineType.UNKNOWN,
        val targetName: String,
    ) : LinkEventPayload
}
