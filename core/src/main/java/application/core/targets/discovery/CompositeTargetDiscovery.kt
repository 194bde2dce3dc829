/*
 * Runs every discovery strategy at the same time, merges their targets and icons, then cleans up
 * the combined list. The cleanup drops targets whose name contains the app's own name, strips
 * vendor words from names, removes duplicates that differ only in letter case, and sorts by name.
 * The time for the whole pass is logged at debug level.
 */
package application.core.targets.discovery

import application.core.util.capitalized
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.measureTimedValue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private val logger = KotlinLogging.logger {}

open class CompositeTargetDiscovery(
    private val appName: String,
    private val strategies: List<TargetDiscovery>,
) : TargetDiscovery() {
    override suspend fun discoverTargets(): TargetDiscoveryResult {
        // The measured duration covers both the concurrent gathering and the cleanup that follows
        // it.
        val (result, duration) = measureTimedValue {
            coroutineScope {
                // awaitAll returns results in the same order as the strategies list, so the fold
                // joins them in strategy order. coroutineScope waits for every child, and if one
                // strategy throws, the others are cancelled and the exception propagates.
                strategies.map { discovery ->
                    async { discovery.discoverTargets() }
                }.awaitAll().fold(TargetDiscoveryResult()) { accumulator, discoveryResult ->
                    accumulator.copy(
                        targets = accumulator.targets + discoveryResult.targets,
                        icons = accumulator.icons + discoveryResult.icons,
                    )
                }
            }.let { discoveryResult ->
                discoveryResult.copy(
                    targets = discoveryResult.targets
                        .filter { !it.linkTarget.name.contains(appName, ignoreCase = true) }
                        // Strip vendor words for shorter display names, falling back to the original name
                        .map {
                            // "Web Browser" is replaced before "Browser" so that no stray "Web" is
                            // left behind. For example, "Google Chrome" becomes "Chrome", while a
                            // name that is only "Web Browser" becomes blank and falls back to "Web
                            // Browser". distinctBy runs after this renaming, so "Google Chrome"
                            // and "Chrome" collapse, keeping the one that comes first.
                            it.copy(linkTarget = it.linkTarget.copy(
                                name = it.linkTarget.name
                                    .replace("Web Browser", "")
                                    .replace("Browser", "")
                                    .replace("Google", "")
                                    .replace("Mozilla", "")
                                    .replace("Microsoft", "")
                                    .trim()
                                    .ifBlank { it.linkTarget.name }
                                    .capitalized(),
                            ))
                        }
                        .distinctBy { it.linkTarget.name.lowercase() }
                        .sortedBy { it.linkTarget.name },
                )
            }
        }
        logger.debug { "Discovered ${result.targets.size} target(s) and ${result.icons.size} icon(s), took $duration" }
        return result
    }
}
