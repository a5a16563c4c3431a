/*
 * Renders a render count as its decimal string, e.g. 50 becomes "50".
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer

private class MaxRendersStringTransformer : Transformer<String, Int> {
  override fun transform(count: Int): String = count.toString()
}
