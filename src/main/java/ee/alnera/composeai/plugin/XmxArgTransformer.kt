package ee.alnera.composeai.plugin

import org.gradle.api.Transformer

/** Converts int heap size (MB) to JVM -Xmx argument. */
internal object XmxArgTransformer : Transformer<String, Int> {
  /**
   * Example: 2048 becomes `-Xmx2048m`; the value is not range-checked.
   */
  override fun transform(v: Int): String = "-Xmx${v}m"
}
