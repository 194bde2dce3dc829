package application.core.targets.discovery

/**
 * Keys for the metadata map attached to targets found on Windows.
 */
object WindowsDiscoveryMetadataKey {
	/**
	 * Adds string to discovery metadata containing full name of the application or null if not specified
	 */
	const val APP_FULL_NAME: String = "AppFullName"
}
