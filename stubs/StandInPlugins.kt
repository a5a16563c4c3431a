// Stand-ins, on the test classpath only, for the host plugins that cannot run under ProjectBuilder
// here: the Android Gradle Plugin (`com.android.library`), the Compose Multiplatform plugin
// (`org.jetbrains.compose`) and Kotlin kapt (`org.jetbrains.kotlin.kapt`). Each holds only what
// the preview plugin looks up; none of them builds anything.
package stubs

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test

/** AGP stand-in: the `android` extension and, for `debug` and `release`, the unit-test wiring. */
class AndroidStandInPlugin : Plugin<Project> {
  override fun apply(project: Project) {
    project.extensions.create("android", AndroidStandInExtension::class.java)
    for (variant in listOf("debug", "release")) {
      val cap = variant.replaceFirstChar(Char::uppercaseChar)
      val runtime = project.configurations.create("${variant}UnitTestRuntimeClasspath")
      project.tasks.register("test${cap}UnitTest", Test::class.java) {
        it.classpath = runtime
        it.testClassesDirs = project.files("build/intermediates/$variant/unitTestClasses")
      }
      listOf("process${cap}Resources", "generate${cap}UnitTestConfig", "compile${cap}Kotlin").forEach(project.tasks::register)
    }
  }
}

/** The part of AGP's `android { }` block the plugin reads. */
abstract class AndroidStandInExtension {
  var compileSdk: Int? = null
}

/** Compose Multiplatform stand-in: a desktop module has JVM source sets, nothing more. */
class ComposeStandInPlugin : Plugin<Project> {
  override fun apply(project: Project) {
    project.pluginManager.apply("java")
  }
}

/** kapt stand-in: only its id, which the daemon's stage-two check looks for. */
class KaptStandInPlugin : Plugin<Project> {
  /**
   * Empty, unlike kapt, which adds its `kapt` configuration and tasks; here only the plugin id
   * counts.
   */
  override fun apply(project: Project) {}
}
