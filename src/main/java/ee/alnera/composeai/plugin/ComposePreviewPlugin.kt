package ee.alnera.composeai.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Entry point (`id("ee.alnera.composeai.preview")`): creates the `composePreview` extension and,
 * once the build script has run, registers the Android or the desktop preview tasks.
 */
class ComposePreviewPlugin : Plugin<Project> {
  override fun apply(project: Project) {
    val extension = project.extensions.create("composePreview", PreviewExtension::class.java)
    // Deferred until the build script has run, so DSL values and Android or Compose plugins
    // applied later in the script are seen.
    project.afterEvaluate {
      val plugins = project.pluginManager
      // Android takes precedence when both kinds of plugin are applied. With neither, no tasks are
      // registered.
      if (plugins.hasPlugin("com.android.application") || plugins.hasPlugin("com.android.library")) {
        AndroidPreviewSupport.registerAndroidTasks(project, extension)
      } else if (plugins.hasPlugin("org.jetbrains.compose")) {
        ComposePreviewTasks.registerDesktopTasks(project, extension)
      }
    }
  }
}
