package ee.alnera.composeai.plugin

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

/**
 * Fails a `desktop` preview classpath that holds Android-only artifacts: an `.aar`, or an androidx
 * artifact whose name ends `-android`, which the desktop renderer cannot link against.
 */
abstract class ValidateComposePreviewClasspathTask : DefaultTask() {
  @get:Input abstract val platform: Property<String>

  @get:Classpath abstract val classpath: ConfigurableFileCollection

  @TaskAction
  fun validate() {
    // Android modules need these artifacts, so only the desktop platform is checked.
    if (platform.get() != "desktop") return
    // Both tests matter: `ui-android-1.7.0.jar` under an androidx path fails, while
    // `ui-desktop-1.7.0.jar`, or a `-android` jar outside androidx, passes.
    val androidOnly = classpath.files.filter { file ->
      file.extension == "aar" ||
        ("androidx" in file.invariantSeparatorsPath && ANDROID_ARTIFACT.matches(file.name))
    }
    // Every offending file is listed in one failure, not just the first.
    if (androidOnly.isNotEmpty()) {
      throw GradleException(
        "The desktop preview classpath holds Android-only artifacts:\n" +
          androidOnly.joinToString("\n") { "  ${it.path}" }
      )
    }
  }

  private companion object {
    /** `<name>-android.jar` or `<name>-android-<version>.jar`. */
    val ANDROID_ARTIFACT = Regex(".+-android(-\\d[^/]*)?\\.jar")
  }
}
