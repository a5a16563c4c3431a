package ee.alnera.composeai.plugin.daemon

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/** `composePreview { daemon { ... } }`: settings of the persistent render daemon. */
abstract class DaemonExtension @Inject constructor(objects: ObjectFactory) {
  /** Whether the daemon is launched. Default: `false`; the launch descriptor is written either way. */
  val enabled: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

  /** The daemon JVM's heap ceiling in MB (`-Xmx`). Default: 1024. */
  val maxHeapMb: Property<Int> = objects.property(Int::class.java).convention(1024)

  /** Renders before a Robolectric sandbox is recycled. Default: 1000. */
  val maxRendersPerSandbox: Property<Int> = objects.property(Int::class.java).convention(1000)

  /** Keep a warm spare sandbox ready. Default: `true`. */
  val warmSpare: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
}
