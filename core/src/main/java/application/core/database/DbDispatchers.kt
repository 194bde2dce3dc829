package application.core.database

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Reads run in parallel on IO; writes run one at a time.
 */
object DbDispatchers {
    val READ: CoroutineDispatcher = Dispatchers.IO
    val WRITE: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
}
