package shared.data

import java.util.UUID

/**
 * A new random unique id on each call.
 */
fun generateIdentity(): String = UUID.randomUUID().toString()
