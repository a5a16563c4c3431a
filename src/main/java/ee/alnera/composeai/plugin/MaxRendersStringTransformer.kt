package ee.alnera.composeai.plugin

import org.gradle.api.Transformer

/**
 * Renders the render-count limit as a decimal string property.
 */
private class MaxRendersStringTransformer : Transformer<String, Int> {
  override fun transform(it: Int): String = it.toString()
}
