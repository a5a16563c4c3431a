/*
 * Maps a directory to its `daemon-launch.json` file, the output name
 * DaemonBootstrapConfigureAction also uses.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.file.RegularFile

internal object DaemonLaunchFileTransformer : Transformer<RegularFile, Directory> {
  override fun transform(dir: Directory): RegularFile {
    return dir.file("daemon-launch.json")
  }
}
