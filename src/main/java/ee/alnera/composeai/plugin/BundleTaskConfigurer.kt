/*
 * Fills every input of the bundle task from providers captured at construction, so their values
 * resolve when Gradle needs them rather than when this action runs. The preview output directory
 * feeds two derived locations, the previews JSON and the renders directory. The task runs only
 * after the discover task, and only while the extension is enabled.
 */
package ee.alnera.composeai.plugin

import java.io.File

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider

/** Configures the [BundlePreviewTask]. Wired via `tasks.register(..., action)`. */
internal class BundleTaskConfigurer(
  private val previewOutputDir: Provider<Directory>,
  private val sourceClassDirs: FileCollection,
  private val moduleResourcesDirProvider: Provider<Directory>,
  private val depJarFiles: FileCollection?,
  private val coordMapProvider: Provider<Map<String, String>>,
  private val previewIdsProperty: Provider<List<String>>,
  private val project: Project,
  private val pluginVersionProperty: String,
  private val resolvedOutput: Provider<File>,
  private val discoverTaskName: String,
  private val extension: PreviewExtension,
) : Action<BundlePreviewTask> {
  override fun execute(task: BundlePreviewTask) {
    // The spec is checked at execution time, so turning `enabled` off after configuration still
    // skips the task.
    task.onlyIf(EnabledSpec(extension))
    task.previewsJson.set(previewOutputDir.map(PreviewsJsonTransformer))
    task.moduleClassDirs.from(sourceClassDirs)
    task.moduleResourcesDir.set(moduleResourcesDirProvider)
    // A null collection leaves `dependencyJars` empty.
    if (depJarFiles != null) task.dependencyJars.from(depJarFiles)
    task.dependencyCoordinates.set(coordMapProvider)
    task.rendersDir.set(previewOutputDir.map(RendersDirTransformer))
    // Unset preview ids default to an empty list.
    task.previewIds.set(previewIdsProperty.orElse(emptyList()))
    task.modulePath.set(project.path)
    task.backend.set("desktop")
    task.producedBy.set("compose-preview $pluginVersionProperty")
    // Turns the File provider into a RegularFile provider resolved against the project directory.
    task.output.set(project.layout.file(resolvedOutput))
    task.group = "compose preview"
    task.description =
      "Pack selected previews + minimal classpath into a portable PNG+ZIP polyglot."
    task.dependsOn(discoverTaskName)
  }
}
