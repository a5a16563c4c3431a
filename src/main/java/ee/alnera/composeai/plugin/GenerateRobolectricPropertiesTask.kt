package ee.alnera.composeai.plugin

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Writes the renderer package's `robolectric.properties`: the SDK to render with and, unless the
 * consumer's application is used, the plain `android.app.Application`.
 */
abstract class GenerateRobolectricPropertiesTask : DefaultTask() {
  /** The DSL's `sdkVersion`; wins over [consumerCompileSdk]. */
  @get:Input @get:Optional abstract val sdkVersion: Property<Int>

  /** The consumer module's `compileSdk`, when it has one. */
  @get:Input @get:Optional abstract val consumerCompileSdk: Property<Int>

  @get:Input abstract val useConsumerApplication: Property<Boolean>

  @get:OutputDirectory abstract val outputDir: DirectoryProperty

  @TaskAction
  fun generate() {
    // Precedence is the DSL value, then the consumer's `compileSdk`, then 35; e.g. only a
    // compileSdk of 34 gives `sdk=34`.
    val sdk = sdkVersion.orElse(consumerCompileSdk).getOrElse(DEFAULT_SDK)
    // The empty string writes no `application` line, so the file then holds only the SDK, e.g.
    // `sdk=33\n`.
    val application = if (useConsumerApplication.get()) "" else "application=android.app.Application\n"
    val file = outputDir.file("ee/alnera/composeai/renderer/robolectric.properties").get().asFile
    file.parentFile.mkdirs()
    file.writeText("sdk=$sdk\n$application")
  }

  companion object {
    /** SDK used when neither the DSL nor the consumer names one. */
    const val DEFAULT_SDK = 35
  }
}
