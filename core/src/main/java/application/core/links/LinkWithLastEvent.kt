package application.core.links

/**
 * Pairs a link with its most recent event.
 */
data class LinkWithLastEvent(val link: Link, val lastEvent: LinkEvent)
