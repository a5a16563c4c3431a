package ee.alnera.composeai.plugin.daemon

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/** What `daemon-launch.json` holds: everything needed to start the render daemon's JVM. */
@Serializable
data class DaemonLaunch(
  val modulePath: String,
  val variant: String,
  val enabled: Boolean,
  val mainClass: String,
  val javaLauncher: String,
  val classpath: List<String>,
  val jvmArgs: List<String>,
  val systemProperties: Map<String, String>,
  val workingDirectory: String,
  val manifestPath: String,
)

/**
 * Writes the render daemon's launch descriptor; it is written when the daemon is disabled too, with
 * `enabled: false`, so a client can tell the two apart.
 */
abstract class DaemonBootstrapTask : DefaultTask() {
  @get:Input abstract val modulePath: Property<String>

  @get:Input abstract val variant: Property<String>

  @get:Input abstract val daemonEnabled: Property<Boolean>

  @get:Input abstract val maxHeapMb: Property<Int>

  @get:Input abstract val maxRendersPerSandbox: Property<Int>

  @get:Input abstract val warmSpare: Property<Boolean>

  @get:Input abstract val mainClass: Property<String>

  /** Path of the `java` executable; defaults to the one running Gradle. */
  @get:Input abstract val javaLauncher: Property<String>

  @get:Classpath abstract val classpath: ConfigurableFileCollection

  @get:Input abstract val jvmArgs: ListProperty<String>

  /** Values are strings or providers of them, resolved when the descriptor is written. */
  @get:Internal val systemProperties: MutableMap<String, Any> = mutableMapOf()

  @get:Input abstract val workingDirectory: Property<String>

  @get:Input abstract val manifestPath: Property<String>

  @get:OutputFile abstract val outputFile: RegularFileProperty

  init {
    // Being a convention, any value set explicitly for `javaLauncher` replaces this path.
    javaLauncher.convention(File(System.getProperty("java.home"), "bin/java").absolutePath)
  }

  /**
   * Providers are read on every access, input snapshotting included; e.g. a provider of 2048
   * becomes "2048" and `false` becomes "false". A provider with no value throws from `get()`.
   */
  @get:Input
  val resolvedSystemProperties: Map<String, String>
    get() = systemProperties.mapValues { (_, value) -> ((value as? Provider<*>)?.get() ?: value).toString() }

  @TaskAction
  fun writeDescriptor() {
    val launch = DaemonLaunch(
      modulePath = modulePath.get(),
      variant = variant.get(),
      enabled = daemonEnabled.get(),
      mainClass = mainClass.get(),
      javaLauncher = javaLauncher.get(),
      classpath = classpath.files.map { it.absolutePath },
      jvmArgs = jvmArgs.get(),
      systemProperties = resolvedSystemProperties,
      workingDirectory = workingDirectory.get(),
      manifestPath = manifestPath.get(),
    )
    val file = outputFile.get().asFile
    file.parentFile.mkdirs()
    // Overwrites the whole file on each run; [DaemonLaunch] has no default values, so the default
    // `Json` writes every field.
    file.writeText(Json.encodeToString(launch))
  }
}
