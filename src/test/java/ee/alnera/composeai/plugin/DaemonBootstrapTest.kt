/*
 * Checks the daemon launch descriptor that composePreviewDaemonBootstrap writes. Each test builds
 * an evaluated Android project with androidProject, and launch runs the task and decodes
 * build/compose-previews/daemon-launch.json into DaemonLaunch. The tests cover how the daemon
 * block turns into JVM arguments and system properties, that a disabled daemon still gets its
 * descriptor, and how the trace extension and the kapt plugin change two properties.
 */
package ee.alnera.composeai.plugin

import ee.alnera.composeai.plugin.daemon.DaemonLaunch
import java.io.File
import kotlinx.serialization.json.Json
import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DaemonBootstrapTest {
  /**
   * Only the bootstrap task's own actions run here (see run); its task dependencies are not
   * executed first.
   */
  private fun Project.launch(): DaemonLaunch {
    run("composePreviewDaemonBootstrap")
    return Json.decodeFromString(file("build/compose-previews/daemon-launch.json").readText())
  }

  @Test
  fun `the descriptor carries the daemon block and the unit-test classpath`() {
    val project = androidProject {
      it.daemon { d ->
        d.enabled.set(true)
        d.maxHeapMb.set(2048)
        d.maxRendersPerSandbox.set(7)
        d.warmSpare.set(false)
      }
      // Both a project directory and a jar outside the root join the debug unit-test runtime
      // classpath, so the test can tell userClassDirs apart from the full launch classpath.
      dependencies.add("debugUnitTestRuntimeClasspath", files("build/user-classes", File(rootDir.parentFile, "lib.jar")))
    }
    val launch = project.launch()
    assertTrue(launch.enabled)
    // The heap ceiling is expected as the final JVM argument, so 2048 becomes -Xmx2048m.
    assertEquals("-Xmx2048m", launch.jvmArgs.last())
    val properties = launch.systemProperties
    assertEquals("2048", properties["composeai.daemon.maxHeapMb"])
    assertEquals("7", properties["composeai.daemon.maxRendersPerSandbox"])
    assertEquals("false", properties["composeai.daemon.warmSpare"])
    // With no trace extension and no kapt applied, both of these keys are still expected to be
    // present, with empty values.
    assertEquals("", properties["composeai.daemon.perfettoTrace"])
    assertEquals("", properties["composeai.daemon.bta.stageTwoIneligible"])
    // No variant is set, so the module name is expected to be the debug variant's unit-test task
    // name.
    assertEquals("testDebugUnitTest", properties["composeai.daemon.bta.moduleName"])
    val userClassDirs = properties["composeai.daemon.userClassDirs"]!!.split(File.pathSeparator)
    assertTrue(project.file("build/user-classes").path in userClassDirs)
    // The jar belongs to the launch classpath below but must stay out of userClassDirs.
    assertFalse(File(project.rootDir.parentFile, "lib.jar").path in userClassDirs)
    assertTrue(File(project.rootDir.parentFile, "lib.jar").path in launch.classpath)
    assertEquals(project.file("build/compose-previews/previews.json").path, launch.manifestPath)
  }

  @Test
  fun `a disabled daemon still gets its descriptor`() {
    assertFalse(androidProject { it.daemon { d -> d.enabled.set(false) } }.launch().enabled)
  }

  @Test
  fun `the composeAiTrace extension turns tracing on`() {
    val project = androidProject { it.previewExtensions { p -> p.extension("composeAiTrace") { c -> c.enableAllChecks() } } }
    assertEquals("true", project.launch().systemProperties["composeai.daemon.perfettoTrace"])
  }

  @Test
  fun `kapt makes the module ineligible for the daemon's own compile`() {
    val project = androidProject { pluginManager.apply("org.jetbrains.kotlin.kapt") }
    // Only the prefix is asserted, so the rest of the reason text is not fixed by this test.
    assertTrue(project.launch().systemProperties["composeai.daemon.bta.stageTwoIneligible"]!!.startsWith("kapt"))
  }
}
