/*
 * Restricts an artifact view to jar artifacts: when Gradle configures the view, it sets the
 * supplied attribute to `jar`.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView
import org.gradle.api.attributes.Attribute

/** Requests `artifactType=jar` on the artifact view. */
internal class ArtifactTypeViewConfigurer(
  private val artifactTypeAttr: Attribute<String>,
) : Action<ArtifactView.ViewConfiguration> {
  override fun execute(artifactView: ArtifactView.ViewConfiguration) {
    artifactView.attributes.attribute(artifactTypeAttr, "jar")
  }
}
