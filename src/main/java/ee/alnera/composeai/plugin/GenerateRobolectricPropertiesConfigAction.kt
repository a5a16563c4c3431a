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

	/**
	 * Lazy values are passed through as providers with set(), so nothing is resolved here; the SDK
	 * inputs come from the extension, with the consumer compile SDK also supplied.
	 */
	override fun execute(register: GenerateRobolectricPropertiesTask) {
		register.group = "compose preview"
		register.description = "Generate package-level robolectric.properties for composePreviewRender"
		register.useConsumerApplication.set(extension.useConsumerApplication)
		AndroidPreviewSupport.wireSdkInputs(register, extension.sdkVersion, consumerCompileSdk)
		register.outputDir.set(robolectricPropertiesDir)
	}
}
