package application.core.targets.discovery

/**
 * A profile named in a Firefox-like browser's profiles.ini.
 */
internal data class FirefoxLikeProfile(
    val name: String,
)
