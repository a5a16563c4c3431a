package ee.alnera.composeai.plugin

import kotlinx.serialization.Serializable

/**
 * Per-preview render failure record: exception class, message, optional top app frame and the
 * full stack trace. `schema` is the first field for versioning.
 */
@Serializable
data class PreviewRenderError(
  val schema: String = SCHEMA_V1,
  val exception: String,
  val message: String,
  val topAppFrame: TopFrame? = null,
  val stackTrace: String,
) {
  /**
   * Readers compare `schema` against this string to pick a format. A format change needs a new
   * constant, not an edit to this one.
   */
  companion object {
    const val SCHEMA_V1 = "compose-preview-error/v1"
  }
}
