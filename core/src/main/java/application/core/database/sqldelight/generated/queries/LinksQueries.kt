/*
 * Defines the SQL for reading and changing saved links and the event log recorded for each link.
 * Each read returns a Query that runs its SQL through the driver when executed and maps cursor
 * columns by position into the caller's mapper. Each read also registers listeners on the tables
 * it depends on. Each write runs its statement, then calls notifyQueries with the table it
 * touched, which tells every listening query to re-run. Several reads treat a link's "last event"
 * as its event with the highest sequence, so the order in which events are inserted decides which
 * one is last.
 */
package application.core.database.sqldelight.generated.queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Generated from links.sq by sqldelight.
 */
class LinksQueries(driver: SqlDriver) : TransacterImpl(driver) {

  /**
   * Counts links whose latest event has one of the given payload types. COUNT always yields one
   * non-null row, so the non-null assertion on column 0 holds.
   */
  fun countByLastEventPayloadTypes(payloadTypes: Collection<String>): Query<Long> = CountByLastEventPayloadTypesQuery(payloadTypes) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Selects links that still lack a title or an icon URL, whether or not they have events. It is
   * built inline and listens only to DbLink, so inserting an event does not re-run it.
   */
  fun <T : Any> selectAllWithoutMetaInfo(mapper: (
    id: String,
    url: String,
    title: String?,
    iconUrl: String?,
    contentType: String?,
    bookmarked: Long,
  ) -> T): Query<T> = Query(-1422002619, arrayOf("DbLink"), driver, "links.sq",
      "selectAllWithoutMetaInfo", """
  |SELECT
  |    l.id,
  |    l.url,
  |    l.title,
  |    l.iconUrl,
  |    l.contentType,
  |    l.bookmarked
  |FROM DbLink l
  |WHERE l.title IS NULL OR l.iconUrl IS NULL
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!
    )
  }

  /**
   * Convenience overload that feeds the generic version below a mapper building
   * SelectAllWithLastEvent, with fields assigned by name in the same column order.
   */
  fun selectAllWithLastEvent(): Query<SelectAllWithLastEvent> = selectAllWithLastEvent { id, url, title, iconUrl, contentType, bookmarked, lastEventId, lastEventRecordedAt, lastEventPayloadType, lastEventPayloadJson ->
    SelectAllWithLastEvent(
      id = id,
      url = url,
      title = title,
      iconUrl = iconUrl,
      contentType = contentType,
      bookmarked = bookmarked,
      lastEventId = lastEventId,
      lastEventRecordedAt = lastEventRecordedAt,
      lastEventPayloadType = lastEventPayloadType,
      lastEventPayloadJson = lastEventPayloadJson
    )
  }

  /**
   * Joins each link to its highest-sequence event and lists the newest first. For a link with no
   * events, e.sequence and the subquery's MAX are both NULL, and NULL = NULL is not true, so such
   * links are left out. The event columns are still typed nullable because they come from the LEFT
   * JOIN.
   */
  fun <T : Any> selectAllWithLastEvent(mapper: (
    id: String,
    url: String,
    title: String?,
    iconUrl: String?,
    contentType: String?,
    bookmarked: Long,
    lastEventId: String?,
    lastEventRecordedAt: String?,
    lastEventPayloadType: String?,
    lastEventPayloadJson: String?,
  ) -> T): Query<T> = Query(-1537983736, arrayOf("DbLink", "DbLinkEvent"), driver, "links.sq",
      "selectAllWithLastEvent", """
  |SELECT
  |    l.id,
  |    l.url,
  |    l.title,
  |    l.iconUrl,
  |    l.contentType,
  |    l.bookmarked,
  |    e.id AS lastEventId,
  |    e.recordedAt AS lastEventRecordedAt,
  |    e.payloadType AS lastEventPayloadType,
  |    e.payloadJson AS lastEventPayloadJson
  |FROM DbLink l
  |LEFT JOIN DbLinkEvent e ON l.id = e.linkId
  |WHERE e.sequence = (
  |  SELECT MAX(ne.sequence)
  |  FROM DbLinkEvent ne
  |  WHERE ne.linkId = l.id
  |)
  |ORDER BY e.sequence DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)
    )
  }

  /**
   * Looks up links by exact id. The caller picks how many rows to expect, for example with
   * executeAsOneOrNull.
   */
  fun <T : Any> select(id: String, mapper: (
    id: String,
    url: String,
    title: String?,
    iconUrl: String?,
    contentType: String?,
    bookmarked: Long,
  ) -> T): Query<T> = SelectQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!
    )
  }

  fun <T : Any> selectByUrl(url: String, mapper: (
    id: String,
    url: String,
    title: String?,
    iconUrl: String?,
    contentType: String?,
    bookmarked: Long,
  ) -> T): Query<T> = SelectByUrlQuery(url) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!
    )
  }

  /**
   * The same text is bound to both LIKE placeholders unchanged, so the caller supplies any
   * wildcards. For example, "%news%" matches anywhere in url or title, while "news" matches only a
   * whole value. Like selectAllWithLastEvent, this leaves out links without events and orders the
   * rest by their latest event, newest first.
   */
  fun <T : Any> search(query: String, mapper: (
    id: String,
    url: String,
    title: String?,
    iconUrl: String?,
    contentType: String?,
    bookmarked: Long,
  ) -> T): Query<T> = SearchQuery(query) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!
    )
  }

  /**
   * Returns one link's events newest first by sequence. Every column is asserted non-null, so a
   * NULL in any of them would throw while mapping.
   */
  fun <T : Any> selectEventsByLinkId(id: String, mapper: (
    id: String,
    recordedAt: String,
    payloadType: String,
    payloadJson: String,
  ) -> T): Query<T> = SelectEventsByLinkIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * bookmarked is absent from both the parameters and the column list, so the table definition
   * decides its initial value.
   */
  fun insert(
    id: String,
    url: String,
    title: String?,
    iconUrl: String?,
    contentType: String?,
  ) {
    driver.execute(697879368, """
        |INSERT INTO DbLink (
        |    id,
        |    url,
        |    title,
        |    iconUrl,
        |    contentType
        |) VALUES (
        |    ?,
        |    ?,
        |    ?,
        |    ?,
        |    ?
        |)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, url)
          bindString(2, title)
          bindString(3, iconUrl)
          bindString(4, contentType)
        }
    // Only DbLink is emitted, which re-runs every query listening on that table, including the
    // ones that join DbLinkEvent.
    notifyQueries(697879368) { emit ->
      emit("DbLink")
    }
  }

  fun insertEvent(
    id: String,
    linkId: String,
    recordedAt: String,
    payloadType: String,
    payloadJson: String,
  ) {
    // sequence is the largest sequence across all links plus one, not per link. For example, if
    // the highest existing value is 7 (on any link), the new event gets 8. On an empty table,
    // IFNULL turns the NULL MAX into 0, giving 1. This global counter is what the "last event"
    // subqueries compare.
    driver.execute(-66157518, """
        |INSERT INTO DbLinkEvent (
        |    id,
        |    linkId,
        |    sequence,
        |    recordedAt,
        |    payloadType,
        |    payloadJson
        |) VALUES (
        |    ?,
        |    ?,
        |    IFNULL((SELECT MAX(sequence) FROM DbLinkEvent), 0) + 1,
        |    ?,
        |    ?,
        |    ?
        |)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, linkId)
          bindString(2, recordedAt)
          bindString(3, payloadType)
          bindString(4, payloadJson)
        }
    // Only DbLinkEvent is emitted, so queries listening solely on DbLink, such as select,
    // selectByUrl and selectAllWithoutMetaInfo, are not re-run by a new event.
    notifyQueries(-66157518) { emit ->
      emit("DbLinkEvent")
    }
  }

  fun deleteAll() {
    // Removes rows from DbLink only; this statement does not touch DbLinkEvent.
    driver.execute(-1386606329, """DELETE FROM DbLink""", 0)
    notifyQueries(-1386606329) { emit ->
      emit("DbLink")
    }
  }

  fun delete(id: String) {
    driver.execute(546213434, """DELETE FROM DbLink WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(546213434) { emit ->
      emit("DbLink")
    }
  }

  /**
   * Parameters follow the placeholder order, with id last for the WHERE clause. Every column is
   * overwritten, so callers pass the current values for fields they do not mean to change.
   */
  fun update(
    url: String,
    title: String?,
    iconUrl: String?,
    contentType: String?,
    bookmarked: Long,
    id: String,
  ) {
    driver.execute(1042825560, """
        |UPDATE DbLink SET
        |    url = ?,
        |    title = ?,
        |    iconUrl = ?,
        |    contentType = ?,
        |    bookmarked = ?
        |WHERE id = ?
        """.trimMargin(), 6) {
          bindString(0, url)
          bindString(1, title)
          bindString(2, iconUrl)
          bindString(3, contentType)
          bindLong(4, bookmarked)
          bindString(5, id)
        }
    notifyQueries(1042825560) { emit ->
      emit("DbLink")
    }
  }

  /**
   * Written as a custom Query because the number of IN placeholders depends on the collection's
   * size. It listens on both tables because the count depends on which event is latest.
   */
  private inner class CountByLastEventPayloadTypesQuery<out T : Any>(
    private val payloadTypes: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbLink", "DbLinkEvent", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbLink", "DbLinkEvent", listener = listener)
    }

    /**
     * The identifier is null because the SQL text changes with payloadTypes.size, so no single
     * cached statement can serve every call. createArguments(count = 2), for example, expands to
     * two placeholders, which payloadTypes.size then matches.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT COUNT(l.id)
    |FROM DbLink l
    |LEFT JOIN DbLinkEvent e ON l.id = e.linkId
    |WHERE
    |    e.sequence = (
    |        SELECT MAX(ne.sequence)
    |        FROM DbLinkEvent ne
    |        WHERE ne.linkId = l.id
    |    )
    |    AND e.payloadType IN ${createArguments(count = payloadTypes.size)}
    """.trimMargin(), mapper, payloadTypes.size) {
      // Binds each value at its iteration index, so placeholder n receives the collection's nth
      // element.
      payloadTypes.forEachIndexed { index, payloadTypes_ ->
        bindString(index, payloadTypes_)
      }
    }

    /**
     * Names the query by its source file and label, for example when a Query is printed.
     */
    override fun toString(): String = "links.sq:countByLastEventPayloadTypes"
  }

  /**
   * Backs select(id). It listens only on DbLink because the statement reads no other table.
   */
  private inner class SelectQuery<out T : Any>(
    private val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbLink", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbLink", listener = listener)
    }

    /**
     * The fixed identifier lets the driver reuse a prepared statement across calls with different
     * ids.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(975650187, """
    |SELECT
    |    l.id,
    |    l.url,
    |    l.title,
    |    l.iconUrl,
    |    l.contentType,
    |    l.bookmarked
    |FROM DbLink l
    |WHERE l.id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "links.sq:select"
  }

  /**
   * Backs selectByUrl, matching url exactly; nothing here normalises the URL first.
   */
  private inner class SelectByUrlQuery<out T : Any>(
    private val url: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbLink", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbLink", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(249749197, """
    |SELECT
    |    l.id,
    |    l.url,
    |    l.title,
    |    l.iconUrl,
    |    l.contentType,
    |    l.bookmarked
    |FROM DbLink l
    |WHERE l.url = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, url)
    }

    override fun toString(): String = "links.sq:selectByUrl"
  }

  /**
   * Listens on DbLinkEvent as well as DbLink, because whether a link appears and where it sorts
   * depend on its latest event.
   */
  private inner class SearchQuery<out T : Any>(
    private val query: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbLink", "DbLinkEvent", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbLink", "DbLinkEvent", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(975334967, """
    |SELECT
    |    l.id,
    |    l.url,
    |    l.title,
    |    l.iconUrl,
    |    l.contentType,
    |    l.bookmarked
    |FROM DbLink l
    |LEFT JOIN DbLinkEvent e ON l.id = e.linkId
    |WHERE (l.url LIKE ? OR l.title LIKE ?)
    |AND e.sequence = (
    |  SELECT MAX(ne.sequence)
    |  FROM DbLinkEvent ne
    |  WHERE ne.linkId = l.id
    |)
    |ORDER BY e.sequence DESC
    """.trimMargin(), mapper, 2) {
      // The placeholders are indexed from 0 here. Index 0 fills the url LIKE and index 1 the title
      // LIKE, both with the same text.
      bindString(0, query)
      bindString(1, query)
    }

    override fun toString(): String = "links.sq:search"
  }

  /**
   * Backs selectEventsByLinkId. It listens only on DbLinkEvent, so changes to the link row itself
   * do not re-run it.
   */
  private inner class SelectEventsByLinkIdQuery<out T : Any>(
    private val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbLinkEvent", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbLinkEvent", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1836242064, """
    |SELECT e.id, e.recordedAt, e.payloadType, e.payloadJson
    |FROM DbLinkEvent e
    |WHERE e.linkId = ?
    |ORDER BY e.sequence DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "links.sq:selectEventsByLinkId"
  }
}
