package ee.alnera.composeai.plugin

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile

/** Maps the preview output directory to its `previews.json` manifest. */
internal object PreviewsJsonTransformer : Transformer<RegularFile, Directory> {
  /**
   * Only builds the path; the file need not exist yet.
   */
  override fun transform(dir: Directory): RegularFile = dir.file("previews.json")
}
