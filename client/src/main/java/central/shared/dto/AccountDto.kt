package central.shared.dto

import kotlinx.serialization.Serializable

/**
 * The Central account of the signed-in user.
 */
@Serializable
data class AccountDto(
    val appUserId: String,
)
