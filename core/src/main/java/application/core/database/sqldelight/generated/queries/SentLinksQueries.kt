/*
 * Runs SQL against the DbSentLink table through a SqlDriver. Selects map each cursor row through a
 * mapper. Insert and the deletes write first, then call notifyQueries with "DbSentLink" so Query
 * objects watching that table re-run. Statements with fixed SQL carry a constant identifier the
 * driver can use to cache them.
 */
package application.core.database.sqldelight.generated.queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class SentLinksQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Columns are read by position 0 to 3 in SELECT order. The !! on the first three throws if one
     * comes back null; targetId is passed through as nullable.
     */
    public fun <T : Any> selectAll(mapper: (
      id: String,
      url: String,
      installationId: String,
      targetId: String?,
    ) -> T): Query<T> = Query(
        -1_052_746_290,
        arrayOf("DbSentLink"),
        driver,
        "sentLinks.sq",
        "selectAll",
        "SELECT DbSentLink.id, DbSentLink.url, DbSentLink.installationId, DbSentLink.targetId FROM DbSentLink",
        { cursor ->
            mapper(
              cursor.getString(0)!!,
              cursor.getString(1)!!,
              cursor.getString(2)!!,
              cursor.getString(3)
            )
        }
    )

    /**
     * Builds DbSentLink rows by delegating to the mapper overload above.
     */
    public fun selectAll(): Query<DbSentLink> = selectAll { id, url, installationId, targetId ->
      DbSentLink(
        id,
        url,
        installationId,
        targetId
      )
    }

    public fun insert(
      id: String,
      url: String,
      installationId: String,
      targetId: String?,
    ) {
      driver.execute(-837_329_776,
          """
          |INSERT INTO DbSentLink (
          |    id,
          |    url,
          |    installationId,
          |    targetId
          |) VALUES (
          |    ?,
          |    ?,
          |    ?,
          |    ?
          |)
          """.trimMargin(), 4) {
            bindString(0, id)
            bindString(1, url)
            bindString(2, installationId)
            bindString(3, targetId)
          }
      // Passes the same identifier as the execute call above.
      notifyQueries(-837_329_776) { emit ->
        emit("DbSentLink")
      }
    }

    public fun delete(ids: Collection<String>) {
      // Builds one placeholder per id, so three ids give "(?, ?, ?)"; they are bound by index in
      // iteration order below.
      val idsIndexes = createArguments(count = ids.size)
      // The identifier is null because the SQL text changes with the number of ids.
      driver.execute(null, """DELETE FROM DbSentLink WHERE id IN $idsIndexes""", ids.size) {
              ids.forEachIndexed { index, ids_ ->
                bindString(index, ids_)
              }
            }.also {
        notifyQueries(-988_995_710) { emit ->
          emit("DbSentLink")
        }
      }
    }

    public fun deleteAll() {
      driver.execute(304_519_871, """DELETE FROM DbSentLink""", 0)
      notifyQueries(304_519_871) { emit ->
        emit("DbSentLink")
      }
    }
}
