package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.artifacts.DependencyResolveDetails

/**
 * Resolution rule: when a requested KMP module has a known Android sibling,
 * swap the request to that sibling, keeping the requested group and version.
 */
internal object KmpSiblingResolutionAction : Action<DependencyResolveDetails> {
	/**
	 * Runs for every requested dependency; a null sibling name leaves the request unchanged.
	 */
	override fun execute(details: DependencyResolveDetails) {
		val req = details.requested
		// Group and version are copied from the request, so only the module name differs, e.g. foo
		// becomes its Android sibling in the same group.
		val target = AndroidPreviewSupport.kmpAndroidSiblingName(req.group, req.name) ?: return
		// `useTarget(map)` keeps the requested version; only the name changes.
		details.useTarget(
			mapOf("group" to req.group, "name" to target, "version" to req.version)
		)
		// The reason text is recorded on the substitution and shows up in dependency insight
		// output.
		details.because(
			"Gradle resolved a desktop/JVM-stub KMP sibling on a config " +
				"without the Kotlin-plugin platform-type compat rule. " +
				"Force the Android sibling so the renderer's bytecode " +
				"links against the AGP-flavoured class shapes " +
				"(e.g. the legacy `ViewModelProvider(ViewModelStoreOwner, " +
				"Factory)` constructor that lifecycle-viewmodel-savedstate-android " +
				"still calls but the desktop variant removed in the KMP rewrite)."
		)
	}
}
