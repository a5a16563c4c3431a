/*
 * Exercises the desktop bundle task and the classpath guard. bundledProject builds a desktop
 * project with the compiled fixture class, a plain-text local.jar and a Maven dependency. It then
 * sets the bundle task's preview ids and runs discovery, so that previews.json exists before
 * bundle runs the bundle task and returns its single output file. The tests read that one file
 * both as a PNG image and as a ZIP archive.
 */
package ee.alnera.composeai.plugin

import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DesktopBundleTest {
  private val twice = "fixtures.AndroidPreviewsKt.Twice"

  /**
   * With no ids given, the first test expects every discovered preview in the bundle, and
   * mavenLocal is the repository that junit 4.13.2 resolves from.
   */
  private fun bundledProject(vararg previewIds: String) = desktopProject {
    copyFixture("AndroidPreviewsKt", file("build/classes/java/main"))
    // The jar holds plain text, so the test can read back exactly that text from libs/local.jar
    // inside the bundle.
    file("local.jar").writeText("not a coordinate")
    repositories.mavenLocal()
    dependencies.add("implementation", files("local.jar"))
    dependencies.add("implementation", "junit:junit:4.13.2")
  }.also {
    (it.tasks.getByName("composePreviewBundle") as BundlePreviewTask).previewIds.set(previewIds.toList())
    it.run("composePreviewDiscover")
  }

  private fun Project.bundle(): File = run("composePreviewBundle").outputs.files.singleFile

  @Test
  fun `the bundle is a PNG of the first render and a ZIP of previews and classpath`() {
    val project = bundledProject()
    val render = project.file("build/compose-previews/renders/fixtures.AndroidPreviewsKt.Plain.png")
    render.parentFile.mkdirs()
    // A 2x3 image at the Plain preview's render path. A bundle image 3 pixels tall shows that this
    // render is the one embedded.
    ImageIO.write(BufferedImage(2, 3, BufferedImage.TYPE_INT_ARGB), "png", render)
    val bundle = project.bundle()
    assertEquals(3, ImageIO.read(bundle).height)
    ZipFile(bundle).use { zip ->
      assertTrue(zip.getEntry("classes/fixtures/AndroidPreviewsKt.class") != null)
      assertEquals("not a coordinate", zip.getInputStream(zip.getEntry("libs/local.jar")).reader().readText())
      val descriptor = Json.decodeFromString<BundleDescriptor>(zip.getInputStream(zip.getEntry("bundle.json")).reader().readText())
      assertEquals(listOf("fixtures.AndroidPreviewsKt.Plain", twice), descriptor.previewIds)
      // The file dependency is listed by its libs/ path. Resolved modules are listed as maven
      // coordinates, and the transitive hamcrest-core is included.
      assertEquals(
        listOf("libs/local.jar", "maven:junit:junit:4.13.2:jar", "maven:org.hamcrest:hamcrest-core:1.3:jar"),
        descriptor.classpath,
      )
    }
  }

  @Test
  fun `a selected id bundles that preview alone, an unknown one fails`() {
    val bundle = bundledProject(twice).bundle()
    // Only Twice is selected, and it is the only entry left in the bundled manifest.
    assertEquals(1, ImageIO.read(bundle).height)
    ZipFile(bundle).use { zip ->
      val manifest = Json.decodeFromString<PreviewManifest>(zip.getInputStream(zip.getEntry("previews.json")).reader().readText())
      assertEquals(listOf(twice), manifest.previews.map { it.id })
    }
    // An id that discovery did not find makes the bundle fail with a message naming that id.
    val error = assertThrows(GradleException::class.java) { bundledProject("fixtures.Missing").bundle() }
    assertTrue(error.message, "fixtures.Missing" in error.message!!)
  }

  @Test
  fun `the classpath guard rejects Android-only artifacts on desktop`() {
    // None of these paths exist as files. The guard is expected to reject an .aar and an -android
    // artifact and to accept a -desktop jar.
    fun guard(path: String) = desktopProject { dependencies.add("implementation", files(path)) }.run("composePreviewValidateClasspath")
    assertThrows(GradleException::class.java) { guard("libs/ui.aar") }
    assertThrows(GradleException::class.java) { guard("androidx.compose.ui/ui-android/1.7.0/ui-android-1.7.0.jar") }
    guard("androidx.compose.ui/ui-desktop/1.7.0/ui-desktop-1.7.0.jar")
  }
}
