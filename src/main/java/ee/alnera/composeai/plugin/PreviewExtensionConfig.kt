package ee.alnera.composeai.plugin

import javax.inject.Inject
import org.gradle.api.Named
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

/**
 * Configuration for a single named preview extension.
 */
abstract class PreviewExtensionConfig
/**
 * Instances are built by Gradle's ObjectFactory, which supplies the name and the factory at
 * creation. Constructing one directly would bypass that injection.
 */
@Inject
constructor(private val extensionName: String, objects: ObjectFactory) : Named {

    // The container keys entries by this name, so it must stay fixed after creation.
    override fun getName() = extensionName

    /** Whether all checks are enabled for this extension. */
    internal val allChecksEnabled: Property<Boolean> =
        objects.property(Boolean::class.java).convention(false)

    /**
     * Which checks to enable for this extension.
     */
    val checks: ListProperty<String> =
        objects.listProperty(String::class.java).convention(emptyList())

    /** Fail the build if any enabled check reports an error. */
    val failOnErrors: Property<Boolean> =
        objects.property(Boolean::class.java).convention(false)

    /** Fail the build if any enabled check reports a warning. */
    val failOnWarnings: Property<Boolean> =
        objects.property(Boolean::class.java).convention(false)

    /** When `true`, checks annotate the screenshots. */
    val annotateScreenshots: Property<Boolean> =
        objects
            .property(Boolean::class.java)
            .convention(true)

    /** Enable all checks for this extension. */
    fun enableAllChecks() {
        // This only sets a flag and leaves `checks` untouched. Code reading the config has to
        // consult both.
        allChecksEnabled.set(true)
    }
}
