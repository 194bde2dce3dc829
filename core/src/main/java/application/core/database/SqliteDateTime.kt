package application.core.database

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.format.char

/**
 * SQLite's text form of a date and time, `YYYY-MM-DD HH:MM:SS`.
 */
private val SQLITE_DATE_TIME = LocalDateTime.Format {
    date(LocalDate.Formats.ISO)
    char(' ')
    hour()
    char(':')
    minute()
    char(':')
    second()
}

fun LocalDateTime.toSqliteText(): String = SQLITE_DATE_TIME.format(this)

fun String.toApplicationLocalDateTime(): LocalDateTime = SQLITE_DATE_TIME.parse(this)
