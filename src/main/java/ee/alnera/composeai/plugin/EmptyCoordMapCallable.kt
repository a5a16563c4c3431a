package ee.alnera.composeai.plugin

import java.util.concurrent.Callable

/** Returns an empty coord map. */
internal object EmptyCoordMapCallable : Callable<Map<String, String>> {
  /**
   * Fallback used when there are no resolved artifacts to map.
   */
  override fun call(): Map<String, String> = emptyMap()
}
