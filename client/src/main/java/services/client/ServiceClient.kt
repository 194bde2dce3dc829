/*
 * Declares an empty interface with no members in this package.
 */
package services.client

interface ServiceClient
