/*
 * Persists rules through the generated rules queries. Writing a Rule goes through DbRuleMapper's
 * insert and update extensions, and reading one goes through DbRuleMapper as the row mapper. Reads
 * return flows that re-run their query whenever the rules table changes. Every write switches to
 * the write dispatcher, so writes run one at a time.
 */
package application.core.rules

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import app.cash.sqldelight.db.SqlDriver
import application.core.database.DbDispatchers
import application.core.database.sqldelight.generated.queries.RulesQueries
import application.core.rules.DbRuleMapper.insert
import application.core.rules.DbRuleMapper.update
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * [RulesRepository] on the rules table. Rules keep the order they were saved in until reordered.
 */
class RealRulesRepository(
    private val sqlDriver: SqlDriver,
    private val queries: RulesQueries,
    private val readDispatcher: CoroutineDispatcher = DbDispatchers.READ,
    private val writeDispatcher: CoroutineDispatcher = DbDispatchers.WRITE
) : RulesRepository {

    override suspend fun fetchAll(): Flow<List<Rule>> = withContext(readDispatcher) {
        queries.selectAll(DbRuleMapper).asFlow().mapToList(readDispatcher)
    }

    /**
     * Emits null while no rule has this id, so a collector sees a deletion as null and the flow
     * keeps running.
     */
    override suspend fun fetch(id: String): Flow<Rule?> = withContext(readDispatcher) {
        queries.select(id, DbRuleMapper).asFlow().mapToOneOrNull(readDispatcher)
    }

    /**
     * Wraps the query in % on both sides for a contains-style pattern; for example, abc becomes
     * %abc%.
     */
    override suspend fun search(query: String): Flow<List<Rule>> = withContext(readDispatcher) {
        queries.search("%$query%", DbRuleMapper).asFlow().mapToList(readDispatcher)
    }

    override suspend fun save(rule: Rule) = withContext(writeDispatcher) {
        queries.insert(rule)
    }

    /**
     * If one insert throws, the transaction rolls back the rules already inserted in this call. An
     * empty list runs a transaction that writes nothing.
     */
    override suspend fun save(rules: List<Rule>) = withContext(writeDispatcher) {
        // One transaction, so either all rules are saved or none.
        queries.transaction {
            rules.forEach { queries.insert(it) }
        }
    }

    override suspend fun update(rule: Rule) = withContext(writeDispatcher) {
        queries.update(rule)
    }

    /**
     * Only the two ids reach the query, so positions come from the stored rows, not from any other
     * fields of from and to.
     */
    override suspend fun reorder(from: Rule, to: Rule) = withContext(writeDispatcher) {
        queries.reorder(from = from.id, to = to.id)
    }

    override suspend fun delete(rule: Rule) = withContext(writeDispatcher) {
        queries.delete(rule.id)
    }

    override suspend fun deleteAll() = withContext(writeDispatcher) {
        queries.deleteAll()
    }
}
