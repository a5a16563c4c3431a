/*
 * Filters classpath entries to those whose absolute path starts with any marker, joined by the
 * path separator; marker /a keeps /a/x and drops /b/y.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer
import org.gradle.api.file.FileSystemLocation
import java.io.File

internal class UserClassDirsTransformer(
  private val daemonUserClassMarkers: List<String>,
) : Transformer<String, Set<FileSystemLocation>> {
  override fun transform(t: Set<FileSystemLocation>): String {
    return t
      .map { it.asFile.absolutePath }
      .filter { entry -> daemonUserClassMarkers.any { marker -> entry.startsWith(marker) } }
      .joinToString(File.pathSeparator)
  }
}
