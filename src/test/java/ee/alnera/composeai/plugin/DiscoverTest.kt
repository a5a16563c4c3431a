/*
 * Checks the manifest that composePreviewDiscover writes to build/compose-previews/previews.json,
 * which manifest decodes. One test covers the preview entries found in the compiled fixture. The
 * other covers the failOnEmpty switch on a module with no classes.
 */
package ee.alnera.composeai.plugin

import kotlinx.serialization.json.Json
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DiscoverTest {
  private fun Project.manifest() =
    Json.decodeFromString<PreviewManifest>(file("build/compose-previews/previews.json").readText())

  @Test
  fun `android previews, a repeated one included, are listed by id`() {
    // The fixture is copied into the debug Kotlin class output that discovery scans.
    val project = androidProject { copyFixture("AndroidPreviewsKt", file("build/intermediates/built_in_kotlinc/debug/classes")) }
    project.run("composePreviewDiscover")
    val manifest = project.manifest()
    assertEquals(":" to "debug", manifest.module to manifest.variant)
    // The repeated Twice preview yields a single entry whose last field is Light, while Plain's
    // last field repeats its function name.
    assertEquals(
      listOf(
        PreviewEntry("fixtures.AndroidPreviewsKt.Plain", "fixtures.AndroidPreviewsKt", "Plain", "Plain"),
        PreviewEntry("fixtures.AndroidPreviewsKt.Twice", "fixtures.AndroidPreviewsKt", "Twice", "Light"),
      ),
      manifest.previews,
    )
  }

  @Test
  fun `an empty module fails only with failOnEmpty`() {
    // No classes are copied, so this module has no previews.
    val failing = androidProject { it.failOnEmpty.set(true) }
    assertThrows(GradleException::class.java) { failing.run("composePreviewDiscover") }
    val lenient = androidProject()
    lenient.run("composePreviewDiscover")
    // Without failOnEmpty, an empty module still writes a manifest with an empty preview list.
    assertEquals(emptyList<PreviewEntry>(), lenient.manifest().previews)
  }
}
