/*
 * Sets up the desktop classpath validation task over the tool classpath, and adds the dependency
 * configuration when the project defines one.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration

internal class ClasspathGuardConfigurer(
  private val toolClasspath: Configuration,
  private val project: Project,
  private val dependencyConfigName: () -> String,
) : Action<ValidateComposePreviewClasspathTask> {
  override fun execute(task: ValidateComposePreviewClasspathTask) {
    task.platform.set("desktop")
    task.classpath.from(toolClasspath)
    // The dependency configuration is optional; add it only when it exists.
    val variantConfig = project.configurations.findByName(dependencyConfigName())
    if (variantConfig != null) {
      task.classpath.from(variantConfig)
    }
  }
}
