/*
 * Launches a target without a URL; the desktop opener opens about:blank.
 */
package application.core.openlink

interface TargetOpener {
    fun openTarget()

    companion object
}
