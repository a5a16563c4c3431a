/*
 * Labels each resolved artifact file with a coordinate string chosen by the kind of component that
 * produced it, keyed by absolute path.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedArtifactResult

/**
 * Builds a `<absolute jar/classes-dir path> → <coord>` map from a set of
 * resolved artifacts.
 */
internal object CoordMapTransformer :
  Transformer<Map<String, String>, Set<ResolvedArtifactResult>> {
  override fun transform(artifacts: Set<ResolvedArtifactResult>): Map<String, String> =
    artifacts.associate { artifact ->
      val id = artifact.id.componentIdentifier
      // For example, group `g`, module `m` and version `1` give `maven:g:m:1:jar`, and project
      // `:app` gives `project::app`.
      val coord =
        when (id) {
          is ModuleComponentIdentifier -> "maven:${id.group}:${id.module}:${id.version}:jar"
          is ProjectComponentIdentifier -> "project:${id.projectPath}"
          else -> "unknown:${id.displayName}"
        }
      // If two artifacts share a path, the later one in iteration order wins.
      artifact.file.absolutePath to coord
    }
}
