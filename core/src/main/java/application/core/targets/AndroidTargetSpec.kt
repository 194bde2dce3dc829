/*
 * Serializable Android target: a package name plus optional boolean extras, empty by default.
 */
package application.core.targets

import kotlinx.serialization.Serializable

@Serializable
data class AndroidTargetSpec(
    val packageName: String,
    val booleanExtras: Map<String, Boolean> = emptyMap(),
) : TargetSpec
