/*
 * Renders a heap size in megabytes as its decimal string, e.g. 2048 becomes "2048".
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer

private class MaxHeapMbStringTransformer : Transformer<String, Int> {
  override fun transform(mb: Int): String = mb.toString()
}
