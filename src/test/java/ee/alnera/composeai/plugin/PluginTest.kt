/*
 * Checks the plugin's wiring after evaluation. It covers which tasks and configurations exist for
 * the Android and desktop hosts and which tasks they depend on. It also checks that repeated DSL
 * blocks configure one shared instance, and that a render error survives JSON serialization
 * unchanged.
 */
package ee.alnera.composeai.plugin

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PluginTest {
  /**
   * The tasks an Android module is expected to register, each in the compose preview group.
   */
  private val androidTasks = listOf(
    "composePreviewDiscover", "composePreviewRobolectricProperties", "composePreviewRenderShards",
    "composePreviewCompileRenderShards", "composePreviewRender", "composePreviewDaemonBootstrap",
  )

  @Test
  fun `android registers its tasks for the configured variant only`() {
    val project = androidProject {
      // Choosing release gives Release-suffixed configurations and dependencies, and creates no
      // Debug renderer configuration.
      it.variant.set("release")
      it.shards.set(2)
      // renderBeforeUnitTests puts the render task before the selected variant's unit tests only,
      // as the debug assertion below shows.
      it.renderBeforeUnitTests.set(true)
    }
    for (name in androidTasks) assertEquals(name, "compose preview", project.tasks.getByName(name).group)
    assertNotNull(project.configurations.findByName("composePreviewRendererRelease"))
    assertNotNull(project.configurations.findByName("composePreviewDaemonRelease"))
    assertNull(project.configurations.findByName("composePreviewRendererDebug"))
    assertEquals(setOf("compileReleaseKotlin"), project.dependencyNames("composePreviewDiscover"))
    assertTrue("composePreviewRender" in project.dependencyNames("testReleaseUnitTest"))
    assertFalse("composePreviewRender" in project.dependencyNames("testDebugUnitTest"))
    // The bundle task exists only for desktop modules.
    assertNull(project.tasks.findByName("composePreviewBundle"))
  }

  @Test
  fun `desktop registers the desktop tasks and enabled skips them`() {
    // With enabled set to false the tasks are still registered, but their onlyIf condition is
    // false, so willRun reports that each would be skipped.
    val project = desktopProject { it.enabled.set(false) }
    for (name in listOf("composePreviewDiscover", "composePreviewValidateClasspath", "composePreviewBundle")) {
      assertFalse(name, project.willRun(name))
    }
    assertEquals(setOf("compileJava"), project.dependencyNames("composePreviewDiscover"))
    assertNotNull(project.configurations.findByName("composePreviewDesktopRenderer"))
    assertNull(project.tasks.findByName("composePreviewRender"))
  }

  @Test
  fun `repeated daemon and previewExtensions blocks land on one instance`() {
    // The two daemon blocks and the two previewExtensions blocks each update the same object, so
    // the settings from both blocks remain.
    val project = androidProject {
      it.daemon { d -> d.maxHeapMb.set(2048) }
      it.daemon { d -> d.warmSpare.set(false) }
      it.previewExtensions { p -> p.extension("composeAiTrace") { c -> c.checks.add("frames") } }
      it.previewExtensions { p -> p.extension("composeAiTrace") { c -> c.failOnErrors.set(true) } }
    }
    val extension = project.extensions.getByType(PreviewExtension::class.java)
    assertEquals(2048, extension.daemon.maxHeapMb.get())
    assertFalse(extension.daemon.warmSpare.get())
    // single() also shows that naming composeAiTrace twice does not add a second config.
    val trace = extension.previewExtensions.configs.single()
    assertEquals(listOf("frames"), trace.checks.get())
    assertTrue(trace.failOnErrors.get())
  }

  @Test
  fun `a render error with its top frame survives a JSON round trip`() {
    val error = PreviewRenderError(
      exception = "java.lang.IllegalStateException",
      message = "boom",
      topAppFrame = TopFrame("com.example.CardKt", "Card", "Card.kt", 42),
      stackTrace = "java.lang.IllegalStateException: boom\n\tat com.example.CardKt.Card(Card.kt:42)",
    )
    // Equality after encoding and decoding shows that every field, the nested TopFrame included,
    // is serialized.
    assertEquals(error, Json.decodeFromString<PreviewRenderError>(Json.encodeToString(error)))
  }
}
