package ee.alnera.composeai.plugin

import ee.alnera.composeai.plugin.daemon.DaemonExtension
import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * DSL surface under `composePreview { ... }` in consumer modules.
 *
 * Most properties are optional — defaults are wired here via `convention(...)` so the consumer module's `composePreview {}` block can stay empty.
 *
 * The nested [daemon] block holds the persistent-daemon settings.
 */
abstract class PreviewExtension @Inject constructor(
  private val objects: ObjectFactory,
) {
  /** AGP variant used to wire the test image-task. Default: 'debug'. */
  val variant: Property<String> = objects.property(String::class.java).convention("debug")

  /**
   * SDK version override for rendering.
   * Default: not set.
   */
  val sdkVersion: Property<Int> = objects.property(Int::class.java)

  /** Master switch. Default: true. */
  val enabled: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

  /**
   * Number of parallel shards for image rendering. Default: 1 (no sharding).
   */
  val shards: Property<Int> = objects.property(Int::class.java).convention(1)

  /**
   * Whether to use the consumer's application when rendering. Default: `false`.
   */
  val useConsumerApplication: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

  /**
   * When `true`, an empty preview result is treated as a failure.
   *
   * **Default: `false`.**
   */
  val failOnEmpty: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

  /**
   * When `true` (default), the plugin manages the project's preview dependencies.
   */
  val manageDependencies: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

  /**
   * When `true`, previews are rendered before unit tests run.
   *
   * **Default: `false`.**
   */
  val renderBeforeUnitTests: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

  /**
   * Preview Extensions configuration.
   */
  val previewExtensions: PreviewExtensionsExtension = objects.newInstance(PreviewExtensionsExtension::class.java)

  /**
   * Configure the Android-Resources preview pipeline.
   */
  val resourcePreviews: ResourcePreviewsExtension = objects.newInstance(ResourcePreviewsExtension::class.java)

  /**
   * Configuration for the persistent Compose Preview render daemon.
   */
  val daemon: DaemonExtension = objects.newInstance(DaemonExtension::class.java)

  /**
   * Runs the action on the single instance created at construction, so repeated `previewExtensions
   * { }` blocks add to the same configuration instead of replacing it.
   */
  fun previewExtensions(action: Action<PreviewExtensionsExtension>) {
    action.execute(previewExtensions)
  }

  /**
   * Same pattern as above: every `resourcePreviews { }` block mutates the one `resourcePreviews`
   * instance, and later blocks override earlier values property by property.
   */
  fun resourcePreviews(action: Action<ResourcePreviewsExtension>) {
    action.execute(resourcePreviews)
  }

  /**
   * Gives the Gradle `Action` form of the `daemon { }` block. Settings land on the shared `daemon`
   * instance that other code reads through the property.
   */
  fun daemon(action: Action<DaemonExtension>) {
    action.execute(daemon)
  }
}
