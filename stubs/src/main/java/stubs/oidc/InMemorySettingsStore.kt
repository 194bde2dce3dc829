// Stand-in for the platform's persistent token storage (e.g. a keychain or encrypted preferences):
// the OIDC library's tokens are kept in memory only.
package stubs.oidc

import java.util.concurrent.ConcurrentHashMap
import org.publicvalue.multiplatform.oidc.tokenstore.SettingsStore

/**
 * A [SettingsStore] over a map, lost when the process ends; build the library's token store with
 * `SettingsTokenStore(InMemorySettingsStore())`.
 */
class InMemorySettingsStore : SettingsStore {
    private val values = ConcurrentHashMap<String, String>()

    override suspend fun get(key: String): String? = values[key]

    override suspend fun put(key: String, value: String) {
        values[key] = value
    }

    override suspend fun remove(key: String) {
        values.remove(key)
    }

    override suspend fun clear() = values.clear()
}
