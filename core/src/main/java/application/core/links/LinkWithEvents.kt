/*
 * Pairs a link with its full event list, as emitted by fetchWithEvents.
 */
package application.core.links

data class LinkWithEvents(val link: Link, val events: List<LinkEvent>)
