package ee.alnera.composeai.plugin

import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.GradleException

/** JVM arguments, system properties and the classpath check of the Robolectric render run. */
internal object AndroidPreviewClasspath {
  /** Robolectric reflects into these JDK packages, which Java 17+ keeps closed by default. */
  fun buildJvmArgs(): List<String> =
    listOf("java.lang", "java.lang.reflect", "java.util", "java.io", "java.nio")
      .map { "--add-opens=java.base/$it=ALL-UNNAMED" }

  /** The Robolectric modes and the composeai render and font settings for the forked JVM. */
  fun buildSystemProperties(
    manifest: String,
    rendersDir: String,
    fontsCacheDir: String,
    fontsOffline: String,
  ): Map<String, String> =
    mapOf(
      "robolectric.graphicsMode" to "NATIVE",
      "robolectric.looperMode" to "PAUSED",
      "robolectric.conscryptMode" to "OFF",
      "robolectric.pixelCopyRenderMode" to "hardware",
      "composeai.render.manifest" to manifest,
      "composeai.render.outputDir" to rendersDir,
      "composeai.fonts.cacheDir" to fontsCacheDir,
      "composeai.fonts.offline" to fontsOffline,
    )

  /** Fails unless a jar on [files] holds `android.app.Application`, as android.jar does. */
  fun validateApplicationOnClasspath(files: Set<File>) {
    // Only regular files ending in `.jar` are opened, so class directories and missing paths are
    // skipped. `use` closes each jar, and `any` stops at the first match.
    val found = files.any { file ->
      file.isFile && file.name.endsWith(".jar") &&
        ZipFile(file).use { it.getEntry("android/app/Application.class") != null }
    }
    // An empty set always ends here. So does a classpath made only of class directories.
    if (!found) {
      throw GradleException(
        "composePreviewRender: no jar on the render classpath contains android/app/Application.class " +
          "(android.jar). Check that the variant's unit-test runtime classpath resolves the Android SDK."
      )
    }
  }
}
