/*
 * Counterpart of ClassesArtifactViewAction: sets the artifact-type attribute to `jar`, the value
 * DaemonBootstrapConfigureAction also requests inline for renderer artifacts.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView
import org.gradle.api.attributes.Attribute

// Artifact view that requests the `jar` artifact type.
internal class JarArtifactViewAction(private val artifactType: Attribute<String>) :
	Action<ArtifactView.ViewConfiguration> {

	override fun execute(artifactView: ArtifactView.ViewConfiguration) {
		artifactView.attributes.attribute(artifactType, "jar")
	}
}
