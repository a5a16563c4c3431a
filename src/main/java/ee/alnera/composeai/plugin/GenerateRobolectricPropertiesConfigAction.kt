/*
 * Configures the robolectric.properties generation task by giving it a group and description, then
 * passing through the extension's consumer-application flag, the SDK inputs and the output
 * directory.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

// Wires the robolectric.properties generator with the build-script config
// captured at configure time.
internal class GenerateRobolectricPropertiesConfigAction(
	private val extension: PreviewExtension,
	private val consumerCompileSdk: Provider<Int>,
	private val robolectricPropertiesDir: Provider<Directory>,
) : Action<GenerateRobolectricPropertiesTask> {

	override fun execute(task: GenerateRobolectricPropertiesTask) {
		task.group = "compose preview"
		task.description = "Generate package-level robolectric.properties for composePreviewRender"
		task.useConsumerApplication.set(extension.useConsumerApplication)
		// SDK wiring is delegated so the extension's sdkVersion and the consumer's compileSdk
		// reach the task in one shared way.
		AndroidPreviewSupport.wireSdkInputs(task, extension.sdkVersion, consumerCompileSdk)
		// The directory is passed as a provider, so its location resolves lazily.
		task.outputDir.set(robolectricPropertiesDir)
	}
}
