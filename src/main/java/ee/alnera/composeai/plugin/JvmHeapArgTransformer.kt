/*
 * Formats a heap size in megabytes as a JVM flag: 2048 becomes `-Xmx2048m`.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer

private class JvmHeapArgTransformer : Transformer<String, Int> {
  override fun transform(mb: Int): String {
    return "-Xmx${mb}m"
  }
}
