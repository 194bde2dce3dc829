/*
 * Stores and reads icon rows, keyed by a hash string, in the DbIcon table through a SqlDriver. The
 * select methods return lazy Query objects whose execute runs the SQL and maps each cursor row to
 * the caller's type. The selects that take arguments use inner classes, so the bound values stay
 * with the query each time it runs. The write methods run directly on the driver and then call
 * notifyQueries with the table name "DbIcon". That wakes listeners the query classes register
 * under the same name, so observers re-run after insert, deleteAll or deleteNotIn.
 */
package application.core.database.sqldelight.generated.queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class IconsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, 0 as hash and 1 as bytes, and the !! assumes neither is null; a
   * fixed integer id lets the driver reuse the prepared statement.
   */
  public fun <T : Any> selectAll(mapper: (hash: String, bytes: ByteArray) -> T): Query<T> =
      Query(434574933, arrayOf("DbIcon"), driver, "icons.sq", "selectAll",
      "SELECT DbIcon.hash, DbIcon.bytes FROM DbIcon") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!
    )
  }

  public fun <T : Any> selectByHash(hash: String, mapper: (hash: String, bytes: ByteArray) ->
      T): Query<T> = SelectByHashQuery(hash) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!
    )
  }

  public fun <T : Any> selectByHashes(hashes: Collection<String>, mapper: (hash: String, bytes:
      ByteArray) -> T): Query<T> = SelectByHashesQuery(hashes) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!
    )
  }

  /**
   * EXISTS always yields one row holding 0 or 1, so this query maps to exactly one Boolean.
   */
  public fun selectExistsByHash(hash: String): Query<Boolean> = SelectExistsByHashQuery(hash) {
      cursor ->
    cursor.getBoolean(0)!!
  }

  public fun insert(hash: String, bytes: ByteArray) {
    driver.execute(-697579159, """
        |INSERT INTO DbIcon (
        |    hash,
        |    bytes
        |) VALUES (
        |    ?,
        |    ?
        |)
        """.trimMargin(), 2) {
          // Bind indexes are zero-based and fill the two placeholders in order.
          bindString(0, hash)
          bindBytes(1, bytes)
        }
    notifyQueries(-697579159) { emit ->
      emit("DbIcon")
    }
  }

  public fun deleteAll() {
    driver.execute(1791841094, """DELETE FROM DbIcon""", 0)
    notifyQueries(1791841094) { emit ->
      emit("DbIcon")
    }
  }

  public fun deleteNotIn(hashes: Collection<String>) {
    // createArguments builds one placeholder per hash, for example three hashes give "(?, ?, ?)",
    // so the SQL text depends on the list size; that is why the statement id passed to execute is
    // null instead of a reusable number.
    val hashesIndexes = createArguments(count = hashes.size)
    driver.execute(null, """
        |DELETE FROM DbIcon
        |WHERE hash NOT IN $hashesIndexes
        """.trimMargin(), hashes.size) {
          // The i-th element in the collection's iteration order binds to placeholder i, matching
          // the count passed to execute.
          hashes.forEachIndexed { index, hash ->
              bindString(index, hash)
          }
        }
    notifyQueries(-310489155) { emit ->
      emit("DbIcon")
    }
  }

  /**
   * Keeps the hash so every re-execution binds the same value; listening on DbIcon means any write
   * method above triggers a refresh.
   */
  private inner class SelectByHashQuery<out T : Any>(
    private val hash: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbIcon", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbIcon", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1430058193,
        "SELECT DbIcon.hash, DbIcon.bytes FROM DbIcon WHERE hash = ?", mapper, 1) {
          bindString(0, hash)
        }

    override fun toString(): String = "icons.sq:selectByHash"
  }

  private inner class SelectByHashesQuery<out T : Any>(
    private val hashes: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbIcon", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbIcon", listener = listener)
    }

    /**
     * Placeholders are rebuilt on each execute because the collection size shapes the SQL text,
     * and again no fixed statement id can be cached.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val hashesIndexes = createArguments(count = hashes.size)
      return driver.executeQuery(null,
      "SELECT DbIcon.hash, DbIcon.bytes FROM DbIcon WHERE hash IN $hashesIndexes",
      mapper, hashes.size) {
        hashes.forEachIndexed { index, hash ->
            bindString(index, hash)
        }
      }
    }

    override fun toString(): String = "icons.sq:selectByHashes"
  }

  private inner class SelectExistsByHashQuery<out T : Any>(
    private val hash: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbIcon", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbIcon", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1437280435,
        """SELECT EXISTS(SELECT 1 FROM DbIcon WHERE hash = ?)""", mapper, 1) {
          bindString(0, hash)
        }

    override fun toString(): String = "icons.sq:selectExistsByHash"
  }
}
