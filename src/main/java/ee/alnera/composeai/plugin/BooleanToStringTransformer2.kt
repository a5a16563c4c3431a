/*
 * Maps a Boolean to its text form, `true` or `false`, for use with Provider.map.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Transformer

/** Converts boolean to string. */
internal object BooleanToStringTransformer2 : Transformer<String, Boolean> {
  override fun transform(v: Boolean): String = v.toString()
}
