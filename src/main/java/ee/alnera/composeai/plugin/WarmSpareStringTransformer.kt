/*
 * Renders the warm-spare flag as "true" or "false" via Boolean.toString.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer

private class WarmSpareStringTransformer : Transformer<String, Boolean> {
  override fun transform(warmSpare: Boolean): String = warmSpare.toString()
}
