package ee.alnera.composeai.plugin

import kotlinx.serialization.Serializable

/** The top application frame of a render failure's stack trace. */
@Serializable
data class TopFrame(
  val className: String,
  val method: String,
  val file: String? = null,
  val line: Int,
)
