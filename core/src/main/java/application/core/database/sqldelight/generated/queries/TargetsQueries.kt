/*
 * Reads and writes rows of the DbTarget table through an SqlDriver, keeping them in a user-defined
 * order held in a numeric position column. Each read returns a Query whose mapper turns the seven
 * cursor columns into a type the caller picks, and queries that take arguments use private inner
 * Query subclasses that bind the argument when executed. Every write runs one statement and then
 * calls notifyQueries with the "DbTarget" key, so queries listening on that table run again.
 * Insert leaves a gap of 1024 positions and reorder picks a midpoint, so moving a row rewrites
 * only that row's position.
 */
package application.core.database.sqldelight.generated.queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The driver passed here goes to TransacterImpl, which supplies the driver and notifyQueries used
 * by every method and inner query below.
 */
public class TargetsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every row in ascending position order. Cursor indexes 0–6 follow the SELECT column
   * order, and only iconHash may be null; the !! on the other columns throws if the database
   * returns NULL there. Listing "DbTarget" as the key makes the query run again after any write
   * below.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    iconHash: String?,
    enabled: Long,
    discovered: Long,
    specType: String,
    specJson: String,
  ) -> T): Query<T> = Query(-728491155, arrayOf("DbTarget"), driver, "targets.sq", "selectAll",
      """
      |SELECT
      |    id,
      |    name,
      |    iconHash,
      |    enabled,
      |    discovered,
      |    specType,
      |    specJson
      |FROM DbTarget
      |ORDER BY position ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!
    )
  }

  /**
   * discovered is stored as a Long, and the filter matches only the value 1, so a row holding any
   * other non-zero value is left out.
   */
  public fun <T : Any> selectDiscovered(mapper: (
    id: String,
    name: String,
    iconHash: String?,
    enabled: Long,
    discovered: Long,
    specType: String,
    specJson: String,
  ) -> T): Query<T> = Query(-941609220, arrayOf("DbTarget"), driver, "targets.sq",
      "selectDiscovered", """
      |SELECT
      |    id,
      |    name,
      |    iconHash,
      |    enabled,
      |    discovered,
      |    specType,
      |    specJson
      |FROM DbTarget
      |WHERE discovered = 1
      |ORDER BY position ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!
    )
  }

  /**
   * Matches specType exactly; SelectSpecTypeQuery binds the argument each time the query runs.
   */
  public fun <T : Any> selectSpecType(specType: String, mapper: (
    id: String,
    name: String,
    iconHash: String?,
    enabled: Long,
    discovered: Long,
    specType: String,
    specJson: String,
  ) -> T): Query<T> = SelectSpecTypeQuery(specType) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!
    )
  }

  /**
   * Returns enabled rows whose specType differs from the argument, using the same seven-column
   * mapping as the other reads.
   */
  public fun <T : Any> selectEnabledNotSpecType(specType: String, mapper: (
    id: String,
    name: String,
    iconHash: String?,
    enabled: Long,
    discovered: Long,
    specType: String,
    specJson: String,
  ) -> T): Query<T> = SelectEnabledNotSpecTypeQuery(specType) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!
    )
  }

  /**
   * Returns the hash of each target whose iconHash has a matching DbIcon row. There is no
   * DISTINCT, so a hash shared by three targets comes back three times. The query listens on both
   * tables, so it refreshes when either one changes.
   */
  public fun selectIconHashes(): Query<SelectIconHashes> = Query(1986391241, arrayOf("DbTarget",
      "DbIcon"), driver, "targets.sq", "selectIconHashes", """
  |SELECT
  |    t.iconHash
  |FROM DbTarget t
  |JOIN DbIcon i ON t.iconHash = i.hash
  |WHERE t.iconHash NOT NULL
  """.trimMargin()) { cursor ->
    SelectIconHashes(
      cursor.getString(0)
    )
  }

  /**
   * Has no ORDER BY, because the result is expected to be found by id rather than listed.
   */
  public fun <T : Any> select(id: String, mapper: (
    id: String,
    name: String,
    iconHash: String?,
    enabled: Long,
    discovered: Long,
    specType: String,
    specJson: String,
  ) -> T): Query<T> = SelectQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!
    )
  }

  /**
   * The same string is used as a LIKE pattern against name, specType and specJson, so the caller
   * must add wildcards, e.g. "%cam%", to get a substring match.
   */
  public fun <T : Any> search(query: String, mapper: (
    id: String,
    name: String,
    iconHash: String?,
    enabled: Long,
    discovered: Long,
    specType: String,
    specJson: String,
  ) -> T): Query<T> = SearchQuery(query) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!
    )
  }

  /**
   * The caller never sets position; the statement chooses it so the new row sorts last.
   */
  public fun insert(
    id: String,
    name: String,
    iconHash: String?,
    enabled: Long,
    discovered: Long,
    specType: String,
    specJson: String,
  ) {
    // The new position is the current maximum plus 1024, or 1024 when the table is empty. For
    // example, with a maximum of 3072 the new row gets 4096.
    driver.execute(308976465, """
        |INSERT INTO DbTarget (
        |    id,
        |    position,
        |    name,
        |    iconHash,
        |    enabled,
        |    discovered,
        |    specType,
        |    specJson
        |) VALUES (
        |    ?,
        |    IFNULL((SELECT MAX(position) FROM DbTarget), 0) + 1024,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?
        |)
        """.trimMargin(), 7) {
          // Bind indexes are zero-based and count only the ? placeholders, so index 1 is name even
          // though position is second in the column list.
          bindString(0, id)
          bindString(1, name)
          bindString(2, iconHash)
          bindLong(3, enabled)
          bindLong(4, discovered)
          bindString(5, specType)
          bindString(6, specJson)
        }
    // Listeners keyed on "DbTarget" run again, so selectAll and the other reads see the new row.
    notifyQueries(308976465) { emit ->
      emit("DbTarget")
    }
  }

  /**
   * Clears the table and notifies listeners even when the table held no rows.
   */
  public fun deleteAll() {
    driver.execute(628775006, """DELETE FROM DbTarget""", 0)
    notifyQueries(628775006) { emit ->
      emit("DbTarget")
    }
  }

  /**
   * Removes every row with that exact specType; the positions of the remaining rows keep their
   * gaps.
   */
  public fun deleteAllSpecType(specType: String) {
    driver.execute(-2022497261, """DELETE FROM DbTarget WHERE specType = ?""", 1) {
          bindString(0, specType)
        }
    notifyQueries(-2022497261) { emit ->
      emit("DbTarget")
    }
  }

  public fun delete(id: String) {
    driver.execute(157310531, """DELETE FROM DbTarget WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(157310531) { emit ->
      emit("DbTarget")
    }
  }

  /**
   * The id comes last because it binds the WHERE placeholder after the six SET values. Position is
   * not changed, and an id that matches no row updates nothing.
   */
  public fun update(
    name: String,
    iconHash: String?,
    enabled: Long,
    discovered: Long,
    specType: String,
    specJson: String,
    id: String,
  ) {
    driver.execute(653922657, """
        |UPDATE DbTarget SET
        |    name = ?,
        |    iconHash = ?,
        |    enabled = ?,
        |    discovered = ?,
        |    specType = ?,
        |    specJson = ?
        |WHERE id = ?
        """.trimMargin(), 7) {
          bindString(0, name)
          bindString(1, iconHash)
          bindLong(2, enabled)
          bindLong(3, discovered)
          bindString(4, specType)
          bindString(5, specJson)
          bindString(6, id)
        }
    notifyQueries(653922657) { emit ->
      emit("DbTarget")
    }
  }

  /**
   * Moves the row "from" next to the row "to" by giving it a new position. With A..D at 1024,
   * 2048, 3072 and 4096: moving onto D (the maximum) gives 5120; moving onto A (the minimum) gives
   * 1024/2 = 512; moving A down onto C averages 3072 and 4096 to 3584, which places it after C;
   * moving D up onto B averages 2048 and 1024 to 1536, which places it before B. The maximum case
   * is checked before the minimum case. If "to" matches no row, every comparison is NULL, so ELSE
   * keeps the old position.
   */
  public fun reorder(from: String, to: String) {
    driver.execute(124951395, """
        |WITH
        |    fromPosition AS (SELECT position AS pos FROM DbTarget WHERE id = ?),
        |    toPosition AS (SELECT position AS pos FROM DbTarget WHERE id = ?),
        |    minPosition AS (SELECT MIN(position) AS pos FROM DbTarget),
        |    maxPosition AS (SELECT MAX(position) AS pos FROM DbTarget),
        |    newUpPosition AS (SELECT AVG(position) AS pos FROM (SELECT position FROM DbTarget WHERE position <= (SELECT pos FROM toPosition) ORDER BY position DESC LIMIT 2)),
        |    newDownPosition AS (SELECT AVG(position) AS pos FROM (SELECT position FROM DbTarget WHERE position >= (SELECT pos FROM toPosition) ORDER BY position ASC LIMIT 2))
        |UPDATE DbTarget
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
          // "from" is bound twice: once for the fromPosition CTE and once for the WHERE clause
          // that picks the row to update.
          bindString(0, from)
          bindString(1, to)
          bindString(2, from)
        }
    // Only the moved row changes, but the notification makes every ordered read fetch the new
    // order.
    notifyQueries(124951395) { emit ->
      emit("DbTarget")
    }
  }

  /**
   * Being an inner class lets it use the outer driver. Its listener is registered on "DbTarget",
   * which is the key the writes above emit.
   */
  private inner class SearchQuery<out T : Any>(
    private val query: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbTarget", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbTarget", listener = listener)
    }

    /**
     * The string is bound again on each run, so a run triggered by a notification uses the same
     * pattern.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(586432064, """
    |SELECT
    |    id,
    |    name,
    |    iconHash,
    |    enabled,
    |    discovered,
    |    specType,
    |    specJson
    |FROM DbTarget
    |WHERE
    |    name LIKE ?
    |    OR specType LIKE ?
    |    OR specJson LIKE ?
    |ORDER BY position ASC
    """.trimMargin(), mapper, 3) {
      // One value fills all three LIKE placeholders, so a row matches if any one of the three
      // columns matches.
      bindString(0, query)
      bindString(1, query)
      bindString(2, query)
    }

    /**
     * The label names the source file and the query, which identifies it when the query is logged.
     */
    public override fun toString(): String = "targets.sq:search"
  }

  /**
   * Holds the excluded specType for re-execution after table changes.
   */
  private inner class SelectEnabledNotSpecTypeQuery<out T : Any>(
    private val specType: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbTarget", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbTarget", listener = listener)
    }

    /**
     * enabled = TRUE compares against 1, so enabled values other than 1 are left out.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(681801787, """
    |SELECT
    |    id,
    |    name,
    |    iconHash,
    |    enabled,
    |    discovered,
    |    specType,
    |    specJson
    |FROM DbTarget
    |WHERE enabled = TRUE AND specType != ?
    |ORDER BY position ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, specType)
    }

    public override fun toString(): String = "targets.sq:selectEnabledNotSpecType"
  }

  /**
   * Holds the id so the query can run again with the same argument when "DbTarget" changes.
   */
  private inner class SelectQuery<out T : Any>(
    private val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbTarget", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbTarget", listener = listener)
    }

    /**
     * The driver passes mapper over each returned row; the number 1 is the count of bound
     * parameters.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(586747284, """
    |SELECT
    |    id,
    |    name,
    |    iconHash,
    |    enabled,
    |    discovered,
    |    specType,
    |    specJson
    |FROM DbTarget WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    public override fun toString(): String = "targets.sq:select"
  }

  /**
   * Holds the specType matched exactly by selectSpecType.
   */
  private inner class SelectSpecTypeQuery<out T : Any>(
    private val specType: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbTarget", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbTarget", listener = listener)
    }

    /**
     * Filters with = rather than LIKE, so wildcard characters in the argument are matched
     * literally.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-807648439, """
    |SELECT
    |    id,
    |    name,
    |    iconHash,
    |    enabled,
    |    discovered,
    |    specType,
    |    specJson
    |FROM DbTarget
    |WHERE specType = ?
    |ORDER BY position ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, specType)
    }

    public override fun toString(): String = "targets.sq:selectSpecType"
  }
}
