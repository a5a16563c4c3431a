/*
 * Narrows an artifact view to variants whose supplied artifact-type attribute equals
 * android-classes.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView
import org.gradle.api.attributes.Attribute

// Artifact view that requests the `android-classes` artifact type.
internal class AndroidClassesArtifactViewAction(private val artifactType: Attribute<String>) :
	Action<ArtifactView.ViewConfiguration> {

	override fun execute(artifactView: ArtifactView.ViewConfiguration) {
		// The attribute key comes from the caller; only the requested value is fixed here.
		artifactView.attributes.attribute(artifactType, "android-classes")
	}
}
