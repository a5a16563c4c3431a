/*
 * Sets the artifact-type attribute of an artifact view to `android-classes`, so the view selects
 * class directories rather than jars.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.artifacts.ArtifactView
import org.gradle.api.attributes.Attribute

private class ClassesArtifactViewAction(
  private val artifactType: Attribute<String>,
) : Action<ArtifactView.ViewConfiguration> {
  override fun execute(artifactView: ArtifactView.ViewConfiguration) {
    artifactView.attributes.attribute(artifactType, "android-classes")
  }
}
