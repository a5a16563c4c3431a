/*
 * Matches a task only if its name exactly equals one of the given compile task names.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Task
import org.gradle.api.specs.Spec

internal class DiscoverTaskSpec(
  private val mainCompileTaskNames: List<String>,
) : Spec<Task> {
  override fun isSatisfiedBy(element: Task): Boolean {
    return element.name in mainCompileTaskNames
  }
}
