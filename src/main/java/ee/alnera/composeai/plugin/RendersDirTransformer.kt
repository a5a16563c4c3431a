package ee.alnera.composeai.plugin

import org.gradle.api.Transformer
import org.gradle.api.file.Directory

/** Maps the preview output directory to its `renders` subdirectory. */
internal object RendersDirTransformer : Transformer<Directory, Directory> {
  /**
   * Example: `build/compose-previews` becomes `build/compose-previews/renders`; the path is
   * derived, not created.
   */
  override fun transform(dir: Directory): Directory = dir.dir("renders")
}
