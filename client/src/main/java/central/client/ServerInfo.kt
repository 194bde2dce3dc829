package central.client

/**
 * Where the Central server is reached.
 */
data class ServerInfo(
    val url: String,
)
