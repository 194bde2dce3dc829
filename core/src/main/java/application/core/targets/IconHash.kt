package application.core.targets

/**
 * The hash of a stored target icon.
 */
@JvmInline
value class IconHash(val hash: String)
