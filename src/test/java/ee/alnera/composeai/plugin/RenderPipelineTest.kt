/*
 * Covers the Robolectric render pipeline of an Android module. The tests check the generated
 * robolectric.properties, the shard subclasses, the render Test task's settings, its classpath
 * check, the KMP sibling naming rule and the Hamcrest pin. robolectricProperties runs the
 * properties task and reads its output from the generated resource path. render returns
 * composePreviewRender as a Gradle Test task. Most tests only inspect the task's configuration,
 * and one runs its first action to check the classpath guard.
 */
package ee.alnera.composeai.plugin

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test as TestTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RenderPipelineTest {
  private fun Project.robolectricProperties(): String {
    run("composePreviewRobolectricProperties")
    return file("build/generated/compose-previews/robolectric/ee/alnera/composeai/renderer/robolectric.properties").readText()
  }

  private fun Project.render() = tasks.getByName("composePreviewRender") as TestTask

  @Test
  fun `robolectric properties take the SDK from the DSL, else compileSdk, else the default`() {
    // The DSL SDK wins over compileSdk. useConsumerApplication drops the application line that the
    // other two cases contain.
    val fromDsl = androidProject {
      it.sdkVersion.set(33)
      it.useConsumerApplication.set(true)
    }
    assertEquals("sdk=33\n", fromDsl.robolectricProperties())
    // Without a DSL value, the android block's compileSdk of 34 is used.
    val fromConsumer = androidProject { (extensions.getByName("android") as stubs.AndroidStandInExtension).compileSdk = 34 }
    assertEquals("sdk=34\napplication=android.app.Application\n", fromConsumer.robolectricProperties())
    // With neither value set, the SDK falls back to 35.
    assertEquals("sdk=35\napplication=android.app.Application\n", androidProject().robolectricProperties())
  }

  @Test
  fun `shards generate one subclass each and run in parallel forks`() {
    // Three shards give three generated files. The file named Shard2 passes 2 and the total count,
    // 3, to its superclass.
    val project = androidProject { it.shards.set(3) }
    project.run("composePreviewRenderShards")
    val dir = project.file("build/generated/compose-previews/shards/ee/alnera/composeai/renderer")
    assertEquals(3, dir.list()!!.size)
    assertTrue(File(dir, "RobolectricRenderTest_Shard2.java").readText().contains("super(2, 3);"))
    // The render task then runs only the shard subclasses, with one fork per shard and their
    // compiled output on its classpath.
    assertEquals(setOf("**/RobolectricRenderTest_Shard*.class"), project.render().includes)
    assertEquals(3, project.render().maxParallelForks)
    assertTrue("composePreviewCompileRenderShards" in project.dependencyNames("composePreviewRender"))
    assertTrue(project.file("build/intermediates/compose-previews/shards") in project.render().classpath.files)

    // Without shards set, no shard task exists and the single base test class is run.
    val single = androidProject()
    assertNull(single.tasks.findByName("composePreviewRenderShards"))
    assertEquals(setOf("**/RobolectricRenderTest.class"), single.render().includes)
  }

  @Test
  fun `the render task gets its classpath, properties, arguments and dependencies`() {
    val render = androidProject().render()
    val project = render.project
    assertTrue(project.file("build/generated/compose-previews/robolectric") in render.classpath.files)
    assertEquals(project.file("build/compose-previews/previews.json").path, render.systemProperties["composeai.render.manifest"])
    assertEquals("NATIVE", render.systemProperties["robolectric.graphicsMode"])
    assertTrue("--add-opens=java.base/java.lang=ALL-UNNAMED" in render.jvmArgs!!)
    // Besides the add-opens flag in jvmArgs, the tier flag comes from an argument provider.
    assertEquals(listOf("-Dcomposeai.render.tier=full"), render.jvmArgumentProviders.flatMap { it.asArguments() })
    // These four tasks are expected to be the render task's complete set of direct dependencies
    // for the default debug variant.
    assertEquals(
      setOf("composePreviewDiscover", "composePreviewRobolectricProperties", "processDebugResources", "generateDebugUnitTestConfig"),
      project.dependencyNames("composePreviewRender"),
    )
  }

  @Test
  fun `the render run needs android Application on its classpath`() {
    val bare = androidProject().render()
    // With android/app/Application.class absent from the runtime classpath, the first action is
    // expected to throw.
    assertThrows(GradleException::class.java) { bare.actions.first().execute(bare) }
    val withAndroidJar = androidProject {
      val androidJar = File(projectDir, "android.jar")
      // An empty entry with that name is enough for the check to pass.
      ZipOutputStream(androidJar.outputStream()).use { it.putNextEntry(ZipEntry("android/app/Application.class")) }
      dependencies.add("debugUnitTestRuntimeClasspath", files(androidJar))
    }.render()
    withAndroidJar.actions.first().execute(withAndroidJar)
  }

  @Test
  fun `KMP desktop and JVM-stub androidx artifacts swap to their Android sibling`() {
    // An androidx group's -desktop or -jvmstubs artifact maps to its -android name. A -jvm
    // artifact, or any artifact outside androidx, maps to null.
    assertEquals("ui-android", AndroidPreviewSupport.kmpAndroidSiblingName("androidx.compose.ui", "ui-desktop"))
    assertEquals("lifecycle-common-android", AndroidPreviewSupport.kmpAndroidSiblingName("androidx.lifecycle", "lifecycle-common-jvmstubs"))
    assertNull(AndroidPreviewSupport.kmpAndroidSiblingName("androidx.compose.ui", "ui-jvm"))
    assertNull(AndroidPreviewSupport.kmpAndroidSiblingName("org.jetbrains.compose.ui", "ui-desktop"))
  }

  @Test
  fun `the renderer classpath pins Hamcrest to 1_3`() {
    val project = androidProject()
    project.repositories.mavenLocal()
    // Even when hamcrest 2.2 is requested, the resolved renderer configuration is expected to hold
    // only hamcrest-core 1.3.
    project.dependencies.add("composePreviewRendererDebug", "org.hamcrest:hamcrest:2.2")
    assertEquals(listOf("hamcrest-core-1.3.jar"), project.configurations.getByName("composePreviewRendererDebug").files.map { it.name })
  }
}
