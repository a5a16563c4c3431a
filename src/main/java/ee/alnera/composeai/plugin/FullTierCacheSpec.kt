package ee.alnera.composeai.plugin

import org.gradle.api.Task
import org.gradle.api.provider.Provider
import org.gradle.api.specs.Spec

/**
 * Spec: cache the `composePreviewRender` task only when the resolved tier
 * is `full` (case-insensitive).
 */
internal class FullTierCacheSpec(private val tierProvider: Provider<String>) : Spec<Task> {
	/**
	 * get() is called when caching is decided, so an absent tier provider throws here; "FULL" and
	 * "Full" also count as full.
	 */
	override fun isSatisfiedBy(task: Task): Boolean = tierProvider.get().equals("full", ignoreCase = true)
}
