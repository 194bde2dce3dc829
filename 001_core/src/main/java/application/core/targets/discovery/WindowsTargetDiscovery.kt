package application.core.targets.discovery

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
		return result.copy(targets = targets)
	}
}
