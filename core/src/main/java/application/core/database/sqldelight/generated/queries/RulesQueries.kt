/*
 * Stores and reads rules in the DbRule table, where each row has a name, a Long enabled flag and
 * two matcher specs, each held as a type string plus JSON. Reads return Query objects that run SQL
 * through the shared driver and turn each cursor row into a caller's value through a mapper.
 * Writes run a statement, then call notifyQueries with the "DbRule" key, so any live query
 * listening on that key runs again. Row order comes from a sparse position column: insert sets it,
 * reorder changes it, and selectAll and search sort by it.
 */
package application.core.database.sqldelight.generated.queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The driver given here is kept by TransacterImpl, so each query, write and inner query class uses
 * that one connection, and transactions come from the superclass.
 */
public class RulesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by index 0 to 6 in SELECT order, with enabled as a Long, and asserts each one is
   * non-null with !!, so a NULL in any column throws while mapping. Because queryKeys lists
   * DbRule, each write in this class re-runs the query for its listeners.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    enabled: Long,
    urlMatcherSpecType: String,
    urlMatcherSpecJson: String,
    targetMatcherSpecType: String,
    targetMatcherSpecJson: String,
  ) -> T): Query<T> = Query(
    identifier = -510832744,
    queryKeys = arrayOf("DbRule"),
    driver = driver,
    fileName = "rules.sq",
    label = "selectAll",
    query = """
    |SELECT
    |    id,
    |    name,
    |    enabled,
    |    urlMatcherSpecType,
    |    urlMatcherSpecJson,
    |    targetMatcherSpecType,
    |    targetMatcherSpecJson
    |FROM DbRule
    |ORDER BY position ASC
    """.trimMargin(),
  ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!
    )
  }

  /**
   * Has no ORDER BY and returns every row whose id equals the argument, or no rows when none
   * matches. The column mapping is the same as in selectAll.
   */
  public fun <T : Any> select(
    id: String,
    mapper: (
      id: String,
      name: String,
      enabled: Long,
      urlMatcherSpecType: String,
      urlMatcherSpecJson: String,
      targetMatcherSpecType: String,
      targetMatcherSpecJson: String,
    ) -> T,
  ): Query<T> = SelectQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!
    )
  }

  /**
   * The query string is passed unchanged to SearchQuery, which binds it as a LIKE pattern.
   */
  public fun <T : Any> search(query: String, mapper: (
    id: String,
    name: String,
    enabled: Long,
    urlMatcherSpecType: String,
    urlMatcherSpecJson: String,
    targetMatcherSpecType: String,
    targetMatcherSpecJson: String,
  ) -> T): Query<T> = SearchQuery(query) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!
    )
  }

  /**
   * The caller supplies the id, and the method returns nothing, so a caller that needs the new row
   * must read it back by that id.
   */
  public fun insert(
    id: String,
    name: String,
    enabled: Long,
    urlMatcherSpecType: String,
    urlMatcherSpecJson: String,
    targetMatcherSpecType: String,
    targetMatcherSpecJson: String,
  ) {
    // A new row is placed after the current last one. On an empty table IFNULL yields 0, so the
    // first row gets position 1024. Later rows get 2048, 3072, and so on.
    driver.execute(-806170874, """
        |INSERT INTO DbRule (
        |    id,
        |    position,
        |    name,
        |    enabled,
        |    urlMatcherSpecType,
        |    urlMatcherSpecJson,
        |    targetMatcherSpecType,
        |    targetMatcherSpecJson
        |) VALUES (
        |    ?,
        |    IFNULL((SELECT MAX(position) FROM DbRule), 0) + 1024,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?
        |)
        """.trimMargin(), 7) {
          // Position is computed in SQL, so the seven bind indices skip it.
          bindString(0, id)
          bindString(1, name)
          bindLong(2, enabled)
          bindString(3, urlMatcherSpecType)
          bindString(4, urlMatcherSpecJson)
          bindString(5, targetMatcherSpecType)
          bindString(6, targetMatcherSpecJson)
        }
    // Emitting DbRule re-runs every Query listening on that key, including select and search.
    notifyQueries(-806170874) { emit ->
      emit("DbRule")
    }
  }

  /**
   * Empties the table, so the next insert finds MAX(position) NULL and restarts at position 1024.
   */
  public fun deleteAll() {
    driver.execute(846433417, """DELETE FROM DbRule""", 0)
    notifyQueries(846433417) { emit ->
      emit("DbRule")
    }
  }

  /**
   * If no row has this id, nothing is deleted and no error is raised. Listeners are still
   * notified, because notifyQueries runs either way.
   */
  public fun delete(id: String) {
    driver.execute(-957836808, """DELETE FROM DbRule WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-957836808) { emit ->
      emit("DbRule")
    }
  }

  /**
   * If the id matches no row, no row changes, yet listeners are still notified.
   */
  public fun update(
    name: String,
    enabled: Long,
    urlMatcherSpecType: String,
    urlMatcherSpecJson: String,
    targetMatcherSpecType: String,
    targetMatcherSpecJson: String,
    id: String,
  ) {
    // Position is not updated here; only reorder moves a row.
    driver.execute(-461224682, """
        |UPDATE DbRule
        |SET
        |    name = ?,
        |    enabled = ?,
        |    urlMatcherSpecType = ?,
        |    urlMatcherSpecJson = ?,
        |    targetMatcherSpecType = ?,
        |    targetMatcherSpecJson = ?
        |WHERE id = ?
        """.trimMargin(), 7) {
          // Bind order follows the SQL, so id comes last.
          bindString(0, name)
          bindLong(1, enabled)
          bindString(2, urlMatcherSpecType)
          bindString(3, urlMatcherSpecJson)
          bindString(4, targetMatcherSpecType)
          bindString(5, targetMatcherSpecJson)
          bindString(6, id)
        }
    notifyQueries(-461224682) { emit ->
      emit("DbRule")
    }
  }

  /**
   * Positions are sparse: a moved row gets a value between its neighbours, and no other row is
   * renumbered. From positions 1024, 2048, 3072, moving the first row onto the second gives
   * AVG(2048, 3072) = 2560. Moving the third row onto the second gives AVG(2048, 1024) = 1536. If
   * either id is missing, the comparisons are NULL and the row keeps its position.
   */
  public fun reorder(from: String, to: String) {
    // The CASE branches are checked in order, so the bottom and top checks win over the direction
    // checks. If to is the last row, from goes to max + 1024 even when from and to are the same
    // row. If to is the first row, from gets min / 2: with a minimum of 1024, repeated moves to
    // the top give 512, then 256. newDownPosition averages the target with the next higher
    // position, and newUpPosition averages it with the next lower one.
    driver.execute(-84877746, """
        |WITH
        |    fromPosition AS (SELECT position AS pos FROM DbRule WHERE id = ?),
        |    toPosition AS (SELECT position AS pos FROM DbRule WHERE id = ?),
        |    minPosition AS (SELECT MIN(position) AS pos FROM DbRule),
        |    maxPosition AS (SELECT MAX(position) AS pos FROM DbRule),
        |    newUpPosition AS (SELECT AVG(position) AS pos FROM (SELECT position FROM DbRule WHERE position <= (SELECT pos FROM toPosition) ORDER BY position DESC LIMIT 2)),
        |    newDownPosition AS (SELECT AVG(position) AS pos FROM (SELECT position FROM DbRule WHERE position >= (SELECT pos FROM toPosition) ORDER BY position ASC LIMIT 2))
        |UPDATE DbRule
        |SET position = CASE
        |    -- Moving to bottom
        |    WHEN (SELECT pos FROM toPosition) == (SELECT pos FROM maxPosition)
        |    THEN (SELECT pos FROM maxPosition) + 1024
        |    -- Moving to top
        |    WHEN (SELECT pos FROM toPosition) == (SELECT pos FROM minPosition)
        |    THEN (SELECT pos FROM minPosition) / 2
        |    -- Moving down, increasing position
        |    WHEN (SELECT pos FROM fromPosition) < (SELECT pos FROM toPosition)
        |    THEN (SELECT pos FROM newDownPosition)
        |    -- Moving up, decreasing position
        |    WHEN (SELECT pos FROM fromPosition) > (SELECT pos FROM toPosition)
        |    THEN (SELECT pos FROM newUpPosition)
        |    -- Same position
        |    ELSE (SELECT pos FROM fromPosition)
        |END
        |WHERE id = ?
        """.trimMargin(), 3) {
          // The from id is bound twice: once for the fromPosition CTE and once for the WHERE
          // clause.
          bindString(0, from)
          bindString(1, to)
          bindString(2, from)
        }
    notifyQueries(-84877746) { emit ->
      emit("DbRule")
    }
  }

  /**
   * Keeps the id so that every run, including re-runs after a notification, binds the same value.
   */
  private inner class SelectQuery<out T : Any>(
    private val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Any write to DbRule invalidates this query, not only writes to this id.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbRule", listener = listener)
    }

    /**
     * Removes the listener under the same "DbRule" key that addListener used, so a listener can be
     * added and then removed again.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbRule", listener = listener)
    }

    /**
     * Called each time the query runs or is re-run. The statement takes one parameter, which the
     * binder fills from the stored id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = -528400055,
      sql = """
      |SELECT
      |    id,
      |    name,
      |    enabled,
      |    urlMatcherSpecType,
      |    urlMatcherSpecJson,
      |    targetMatcherSpecType,
      |    targetMatcherSpecJson
      |FROM DbRule WHERE id = ?
      """.trimMargin(),
      mapper = mapper,
      parameters = 1,
      binders = {
        bindString(0, id) }
    )

    /**
     * Names the query as its file and label, matching the fileName and label that selectAll passes
     * to Query.
     */
    override fun toString(): String = "rules.sq:select"
  }

  /**
   * Listens on the whole DbRule key like SelectQuery, so any insert, update, delete or reorder
   * re-runs a search, even if the write does not change what matches.
   */
  private inner class SearchQuery<out T : Any>(
    private val query: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under "DbRule", which is the key that every write in this class emits.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbRule", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbRule", listener = listener)
    }

    /**
     * The argument is bound unchanged to all five LIKE clauses. No % wildcards are added, so
     * callers must supply them for substring matches.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = -528715275,
      sql = """
      |SELECT
      |    id,
      |    name,
      |    enabled,
      |    urlMatcherSpecType,
      |    urlMatcherSpecJson,
      |    targetMatcherSpecType,
      |    targetMatcherSpecJson
      |FROM DbRule
      |WHERE
      |    name LIKE ?
      |    OR urlMatcherSpecType LIKE ?
      |    OR urlMatcherSpecJson LIKE ?
      |    OR targetMatcherSpecType LIKE ?
      |    OR targetMatcherSpecJson LIKE ?
      |ORDER BY position ASC
      """.trimMargin(),
      mapper = mapper,
      parameters = 5,
      binders = {
        bindString(0, query)
        bindString(1, query)
        bindString(2, query)
        bindString(3, query)
        bindString(4, query) }
    )

    /**
     * Returns the file and label of the statement.
     */
    override fun toString(): String = "rules.sq:search"
  }
}
