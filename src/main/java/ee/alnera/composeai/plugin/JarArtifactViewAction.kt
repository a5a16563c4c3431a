package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView
import org.gradle.api.attributes.Attribute

/**
 * Selects the jar variant of resolved artifacts through the artifact-type attribute.
 */
private class JarArtifactViewAction(
  private val artifactType: Attribute<String>,
) : Action<ArtifactView.ViewConfiguration> {
  override fun execute(it: ArtifactView.ViewConfiguration) {
    it.attributes.attribute(artifactType, "jar")
  }
}
