package ee.alnera.composeai.plugin

import org.gradle.api.Task
import org.gradle.api.specs.Spec

/**
 * Used as `task.onlyIf(...)` spec so disabling the DSL skips the task.
 * Returns the live value of `extension.enabled` on every evaluation.
 */
internal class EnabledSpec(
  private val extension: PreviewExtension,
) : Spec<Task> {
  /**
   * Read at execution time rather than captured at configuration, so a later change to `enabled`
   * still takes effect.
   */
  override fun isSatisfiedBy(element: Task): Boolean = extension.enabled.get()
}
