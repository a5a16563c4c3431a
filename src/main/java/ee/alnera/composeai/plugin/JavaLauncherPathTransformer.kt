/*
 * Turns a toolchain launcher into the absolute path string of its java executable.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer
import org.gradle.jvm.toolchain.JavaLauncher

internal object JavaLauncherPathTransformer : Transformer<String, JavaLauncher> {
  override fun transform(launcher: JavaLauncher): String {
    return launcher.executablePath.asFile.absolutePath
  }
}
