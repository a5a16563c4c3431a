/*
 * Maps a Gradle Directory to its absolute path string for use in string-typed properties.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer
import org.gradle.api.file.Directory

internal object DirectoryAbsolutePathTransformer : Transformer<String, Directory> {
  override fun transform(dir: Directory): String {
    return dir.asFile.absolutePath
  }
}
