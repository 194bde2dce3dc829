package shared.util

/**
 * A least-recently-used cache of at most [capacity] entries, safe for concurrent callers.
 */
class LruCache<K, V>(private val capacity: Int) {
    private val entries = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > capacity
    }

    fun getOrNull(key: K): V? = synchronized(entries) { entries[key] }

    fun put(key: K, value: V) {
        synchronized(entries) { entries[key] = value }
    }

    /**
     * Runs [producer] for a missing key, outside the lock, and stores its value.
     */
    suspend fun getOrPut(key: K, producer: suspend () -> V): V =
        getOrNull(key) ?: producer().also { put(key, it) }
}

fun <K, V> lruCacheOf(capacity: Int): LruCache<K, V> = LruCache(capacity)
