/*
 * Keeps the absolute file paths that begin with any marker prefix and joins them with the platform
 * path separator.
 */
package ee.alnera.composeai.plugin

import java.io.File

import org.gradle.api.Transformer
import org.gradle.api.file.FileSystemLocation

/** Extracts daemon user classpath by filtering classpath files. */
internal class ClasspathFilesTransformer(
  private val daemonUserClassMarkers: List<String>,
) : Transformer<String, Set<FileSystemLocation>> {
  /**
   * If no path matches, the result is an empty string.
   */
  override fun transform(files: Set<FileSystemLocation>): String =
    files.map { it.asFile.absolutePath }
      .filter { p ->
        daemonUserClassMarkers.any { m ->
          p.startsWith(m)
        }
      }
      .joinToString(File.pathSeparator)
}
