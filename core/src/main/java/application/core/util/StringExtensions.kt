package application.core.util

/**
 * Properly capitalizes a String by titlecasing the first
 * character only if it is a lowercase letter.
 * @return The capitalized String.
 */
fun String.capitalized() =
    takeIf { it.isNotEmpty() }
        ?.let {
            buildString {
                // Indexing is safe because the takeIf above lets only non-empty strings reach
                // here.
                val firstChar = it[0]
                // titlecase() returns a String because some characters titlecase to several, e.g.
                // "ß" becomes "Ss".
                append(
                    if (firstChar.isLowerCase()) firstChar.titlecase()
                    else firstChar.toString()
                )
                append(it.substring(1))
            }
        }
        ?: this

/**
 * Takes n characters from the [String]
 * and suffixes the string with a horizontal ellipsis
 * if the original string is >= n characters.
 * @param n The number of characters to take.
 * @return The new truncated String, or the original if shorter than n characters.
 */
fun String.takeWithEllipsis(n: Int) =
    takeIf { it.length >= n }?.take(n)?.plus("…") ?: this
