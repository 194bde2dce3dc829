/*
 * Declares suspend operations over stored rules: reads and searches return Flows, while save,
 * update, reorder and delete change the stored rules without returning a value.
 */
package application.core.rules

import kotlinx.coroutines.flow.Flow

interface RulesRepository {

    suspend fun fetchAll(): Flow<List<Rule>>

    suspend fun fetch(id: String): Flow<Rule?>

    suspend fun search(query: String): Flow<List<Rule>>

    suspend fun save(rule: Rule)

    suspend fun save(rules: List<Rule>)

    suspend fun update(rule: Rule)

    suspend fun reorder(from: Rule, to: Rule)

    suspend fun delete(rule: Rule)

    suspend fun deleteAll()

}
