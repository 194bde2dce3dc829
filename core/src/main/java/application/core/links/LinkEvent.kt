/*
 * Models one serializable event on a link; when omitted, the id and timestamp are filled in at
 * construction, so callers usually pass only the payload.
 */
package application.core.links

import application.core.util.JvmSerializable

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

import shared.data.generateIdentity

/**
 * The timestamp default removes the nanosecond part before converting to the system zone, so
 * 12:00:05.734 becomes 12:00:05.
 */
data class LinkEvent(
    val id: String = generateIdentity(),
    // Current local time, truncated to whole seconds
    val recordedAt: LocalDateTime = Clock.System.now().let { instant ->
        instant
            .minus(instant.nanosecondsOfSecond, DateTimeUnit.NANOSECOND)
            .toLocalDateTime(timeZone = TimeZone.currentSystemDefault())
    },
    val payload: LinkEventPayload
) : JvmSerializable
