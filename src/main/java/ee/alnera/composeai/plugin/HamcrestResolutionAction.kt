/*
 * Dependency substitution applied to each resolve request; only requests for org.hamcrest:hamcrest
 * are redirected, and all others pass unchanged.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.artifacts.DependencyResolveDetails

/**
 * Resolution rule: `org.hamcrest:hamcrest` with any version is replaced by
 * `org.hamcrest:hamcrest-core:1.3`.
 */
internal object HamcrestResolutionAction : Action<DependencyResolveDetails> {
	override fun execute(details: DependencyResolveDetails) {
		if (
			details.requested.group == "org.hamcrest" &&
				details.requested.name == "hamcrest"
		) {
			// Any requested version is replaced, so the target pins both the module and its
			// version.
			details.useTarget("org.hamcrest:hamcrest-core:1.3")
			details.because(
				"Espresso bytecode needs Hamcrest 1.3's " +
					"AllOf.allOf(Matcher,Matcher); 2.x removed it"
			)
		}
	}
}
