/*
 * Passes registry and Start Menu discovery to the composite base, then drops every target whose
 * name contains Internet Explorer, ignoring case. It also defines the icon extractor used by both:
 * a 128-pixel icon rendered to PNG bytes, or null on any failure.
 */
package application.core.targets.discovery

import application.core.targets.WindowsIconExtractor
import io.github.oshai.kotlinlogging.KotlinLogging
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

private val logger = KotlinLogging.logger { }

internal class WindowsTargetDiscovery(appName: String) : CompositeTargetDiscovery(
		appName,
		listOf(
				WindowsRegistryTargetDiscovery(),
				WindowsStartMenuTargetDiscovery()
		)
) {

	override suspend fun discoverTargets(): TargetDiscoveryResult {
		val result = super.discoverTargets()
		// filter out targets with `Internet Explorer` name inside
		val targets = result.targets.filter { !it.linkTarget.name.contains("Internet Explorer", true) }
		// copy leaves the icon set unchanged, so icons of dropped targets remain in it.
		return result.copy(targets = targets)
	}
}

private const val ICON_SIZE = 128

internal fun File.extractIconFrom(): ByteArray? = try {
	val bitmapImage: BufferedImage = WindowsIconExtractor.getIconForFile(ICON_SIZE, ICON_SIZE, absolutePath)
	val outputStream = ByteArrayOutputStream()
	// ImageIO.write returns false when no PNG writer accepts the image, which yields null rather
	// than empty bytes.
	if (ImageIO.write(bitmapImage, "png", outputStream)) {
		outputStream.toByteArray()
	} else {
		null
	}
} catch (ex: Exception) {
	logger.warn(ex) { "Unable to extract icon from executable '$this'" }
	null
}
