/*
 * Maps an Int to its decimal text; for example, 512 becomes `512`.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer

/** Converts int to string. */
internal object IntToStringTransformer : Transformer<String, Int> {
  override fun transform(v: Int): String = v.toString()
}
