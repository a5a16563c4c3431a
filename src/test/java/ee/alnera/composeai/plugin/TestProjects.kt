package ee.alnera.composeai.plugin

import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/** A module with the [host] stand-in and the plugin applied, configured, then evaluated as Gradle would. */
fun previewProject(host: String, configure: Project.(PreviewExtension) -> Unit = {}): Project {
  // Each call builds a fresh project in its own temporary directory.
  val project = ProjectBuilder.builder().build()
  project.pluginManager.apply(host)
  project.pluginManager.apply("ee.alnera.composeai.preview")
  // Configured before after-evaluate, as a build script would be, so values read there see these
  // settings.
  project.configure(project.extensions.getByType(PreviewExtension::class.java))
  (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
  return project
}

fun androidProject(configure: Project.(PreviewExtension) -> Unit = {}) = previewProject("com.android.library", configure)

fun desktopProject(configure: Project.(PreviewExtension) -> Unit = {}) = previewProject("org.jetbrains.compose", configure)

/** Runs the task's actions, as Gradle does once its dependencies have run. */
fun Project.run(name: String): Task = tasks.getByName(name).also { task -> task.actions.forEach { it.execute(task) } }

/**
 * Checks only the `onlyIf` specs; dependencies and up-to-date state play no part.
 */
fun Project.willRun(name: String) = (tasks.getByName(name) as TaskInternal).onlyIf.isSatisfiedBy(tasks.getByName(name) as TaskInternal)

/**
 * Direct dependencies only, by name; transitive ones are not included.
 */
fun Project.dependencyNames(name: String) = tasks.getByName(name).taskDependencies.getDependencies(null).map { it.name }.toSet()

/** Copies the compiled fixture class `fixtures/<simpleName>.class` into [dir]. */
fun copyFixture(simpleName: String, dir: File) {
  // Read from the test classpath; `!!` throws when that fixture class is absent.
  val source = File(PreviewExtension::class.java.classLoader.getResource("fixtures/$simpleName.class")!!.toURI())
  source.copyTo(File(dir, "fixtures/$simpleName.class"), overwrite = true)
}
