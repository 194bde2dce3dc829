package application.core.targets

import kotlinx.serialization.Serializable

/**
 * The default JSON settings leave empty lists out when encoding, and missing lists decode as
 * empty, so only executablePath is required.
 */
@Serializable
data class DesktopTargetSpec(
    /** Path to the target executable. */
    val executablePath: String,

    /** Arguments passed to the executable. */
    val arguments: List<String> = emptyList(),

    /** Arguments placed before the URL. */
    val urlPrefixArguments: List<String> = emptyList(),

    /** Arguments placed after the URL. */
    val urlPostfixArguments: List<String> = emptyList()
) : TargetSpec
