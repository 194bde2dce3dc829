package shared.data

import kotlinx.serialization.Serializable

/**
 * Kind of machine an installation runs on; serialized by name inside link event payloads.
 */
@Serializable
enum class MachineType {
    UNKNOWN,
    DESKTOP,
}
