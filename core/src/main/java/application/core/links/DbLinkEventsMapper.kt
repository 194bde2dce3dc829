/*
 * Converts link events in both directions between their database form, a payload type name plus a
 * JSON string, and LinkEvent. The DbLinkEventsMapper object turns a row's four columns into a
 * LinkEvent. The insertEvent extension on LinksQueries flattens a LinkEvent into those columns and
 * writes it for a given link. Both sides must agree on the type strings: insertEvent writes only
 * names that the mapper's when branches recognise, so each payload it stores reads back as the
 * same variant.
 */
package application.core.links

import application.core.database.sqldelight.generated.queries.LinksQueries
import application.core.database.toApplicationLocalDateTime
import application.core.database.toSqliteText
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Maps link event rows, whose payload is stored as a type name plus a JSON string,
 * to [LinkEvent]. Unrecognised payload types become [LinkEventPayload.Unknown].
 */
object DbLinkEventsMapper : (String, String, String, String) -> LinkEvent {
    override fun invoke(
        id: String,
        recordedAt: String,
        payloadType: String,
        payloadJson: String,
    ): LinkEvent {
        val recordedAt = recordedAt.toApplicationLocalDateTime()
        // Object payloads carry no data, so they are chosen by type name alone and their JSON is
        // ignored. Variants with fields are decoded from payloadJson and throw if that JSON does
        // not fit the class. Any name not listed here yields Unknown instead of failing.
        val payload = when (payloadType) {
            "SENT_TO_REMOTE_TARGET" -> Json.decodeFromString<LinkEventPayload.SentToRemoteTarget>(
                payloadJson
            )
            "OPENED_LOCALLY" -> LinkEventPayload.OpenedLocally
            "REMOVED_FROM_BOOKMARKS" -> LinkEventPayload.RemovedFromBookmarks
            "RECEIVED_FROM_REMOTE_INSTALLATION_WITH_TARGET" -> Json.decodeFromString<LinkEventPayload.ReceivedFromRemoteInstallationWithTarget>(
                payloadJson
            )
            "SHARED_WITH_SYSTEM" -> LinkEventPayload.SharedWithSystem
            "RECEIVED_FROM_REMOTE_INSTALLATION" -> LinkEventPayload.ReceivedFromRemoteInstallation
            "DISPLAYED_QR_CODE" -> LinkEventPayload.DisplayedQrCode
            "OPENED_IN_LOCAL_TARGET_DIRECTLY" -> Json.decodeFromString<LinkEventPayload.OpenedInLocalTargetDirectly>(
                payloadJson
            )
            "COPIED_TO_CLIPBOARD" -> LinkEventPayload.CopiedToClipboard
            "SENT_TO_REMOTE_INSTALLATION" -> Json.decodeFromString<LinkEventPayload.SentToRemoteInstallation>(
                payloadJson
            )
            "ADDED_TO_BOOKMARKS" -> LinkEventPayload.AddedToBookmarks
            "OPENED_IN_LOCAL_TARGET" -> Json.decodeFromString<LinkEventPayload.OpenedInLocalTarget>(
                payloadJson
            )
            else -> {
                LinkEventPayload.Unknown
            }
        }
        return LinkEvent(
            id = id,
            recordedAt = recordedAt,
            payload = payload,
        )
    }

    /**
     * These are the type names of both received-from-remote variants, spelled as insertEvent
     * stores them, so they must change together with those strings.
     */
    internal val RECEIVED_FROM_REMOTE_PAYLOAD_TYPES: List<String> = listOf(
        "RECEIVED_FROM_REMOTE_INSTALLATION",
        "RECEIVED_FROM_REMOTE_INSTALLATION_WITH_TARGET",
    )
}

fun LinksQueries.insertEvent(
    link: Link,
    event: LinkEvent,
) {
    // Object payloads are stored with an empty JSON object "{}". Variants with fields are
    // serialised whole with kotlinx Json, and invoke later decodes them with the same class.
    val (payloadType, payloadJson) = when (val payload = event.payload) {
        LinkEventPayload.CopiedToClipboard -> Pair("COPIED_TO_CLIPBOARD", "{}")
        LinkEventPayload.DisplayedQrCode -> Pair("DISPLAYED_QR_CODE", "{}")
        is LinkEventPayload.OpenedInLocalTarget -> Pair(
            "OPENED_IN_LOCAL_TARGET",
            Json.encodeToString(payload)
        )
        is LinkEventPayload.OpenedInLocalTargetDirectly -> Pair(
            "OPENED_IN_LOCAL_TARGET_DIRECTLY",
            Json.encodeToString(payload)
        )
        LinkEventPayload.OpenedLocally -> Pair("OPENED_LOCALLY", "{}")
        LinkEventPayload.AddedToBookmarks -> Pair("ADDED_TO_BOOKMARKS", "{}")
        LinkEventPayload.RemovedFromBookmarks -> Pair("REMOVED_FROM_BOOKMARKS", "{}")
        is LinkEventPayload.SentToRemoteInstallation -> Pair(
            "SENT_TO_REMOTE_INSTALLATION",
            Json.encodeToString(payload)
        )
        is LinkEventPayload.SentToRemoteTarget -> Pair(
            "SENT_TO_REMOTE_TARGET",
            Json.encodeToString(payload)
        )
        LinkEventPayload.SharedWithSystem -> Pair("SHARED_WITH_SYSTEM", "{}")
        LinkEventPayload.ReceivedFromRemoteInstallation -> Pair(
            "RECEIVED_FROM_REMOTE_INSTALLATION",
            "{}",
        )
        is LinkEventPayload.ReceivedFromRemoteInstallationWithTarget -> Pair(
            "RECEIVED_FROM_REMOTE_INSTALLATION_WITH_TARGET",
            Json.encodeToString(payload),
        )
        // Unknown only stands for unrecognised rows on reading and has no stored name, so
        // inserting it throws IllegalStateException before anything is written.
        LinkEventPayload.Unknown -> error("Inserting a link event with unknown payload is not allowed.")
    }
    // The row is tied to its link by link.id. The timestamp is written as SQLite text, which
    // invoke parses back with toApplicationLocalDateTime.
    insertEvent(
        id = event.id,
        linkId = link.id,
        recordedAt = event.recordedAt.toSqliteText(),
        payloadType = payloadType,
        payloadJson = payloadJson,
    )
}
