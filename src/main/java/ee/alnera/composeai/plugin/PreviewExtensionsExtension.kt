package ee.alnera.composeai.plugin

import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.model.ObjectFactory

/** `composePreview { previewExtensions { ... } }`: the named preview extensions. */
abstract class PreviewExtensionsExtension @Inject constructor(objects: ObjectFactory) {
  /** Entries keyed by extension name, e.g. `composeAiTrace`. */
  val configs: NamedDomainObjectContainer<PreviewExtensionConfig> =
    objects.domainObjectContainer(PreviewExtensionConfig::class.java)

  /** Creates the named entry on first use and configures it; later calls add to the same entry. */
  fun extension(name: String, action: Action<PreviewExtensionConfig>) {
    // `create` would throw when the same name comes a second time; `maybeCreate` hands back the
    // existing entry instead.
    action.execute(configs.maybeCreate(name))
  }
}
