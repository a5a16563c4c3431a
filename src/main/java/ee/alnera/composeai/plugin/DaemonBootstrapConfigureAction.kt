package ee.alnera.composeai.plugin

import ee.alnera.composeai.plugin.daemon.DaemonBootstrapTask
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.attributes.Attribute
import org.gradle.api.file.Directory
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.testing.Test

/**
 * Configures the per-variant [DaemonBootstrapTask]: the daemon DSL
 * inputs, the launch classpath and launcher, the JVM args and the
 * system properties DaemonMain reads at boot, and the
 * `daemon-launch.json` output file.
 */
internal class DaemonBootstrapConfigureAction(
    private val project: Project,
    private val capVariant: String,
    private val variantName: String,
    private val extension: PreviewExtension,
    private val daemonRendererConfig: Configuration,
    private val resolvedClasspath: FileCollection,
    private val manifestFile: Provider<String>,
    private val rendersDir: Provider<String>,
    private val daemonFontsCacheDir: String,
    private val daemonFontsOffline: Provider<String>,
    private val daemonCheapSignalFiles: String,
    private val daemonResDirs: Provider<String>,
    private val previewOutputDir: Provider<Directory>,
    private val artifactType: Attribute<String>,
    private val daemonUserClassMarkers: List<String>,
) : Action<DaemonBootstrapTask> {
  override fun execute(t: DaemonBootstrapTask) {
    // The unit-test task may be absent or not a Test; every use below then falls back to an empty
    // file collection or skips the setting.
    val daemonUnitTest: Test? = project.tasks.findByName("test${capVariant}UnitTest") as? Test
    // The DSL values are wired as providers and read only at execution.
    t.modulePath.set(project.path)
    t.variant.set(variantName)
    t.daemonEnabled.set(extension.daemon.enabled)
    t.maxHeapMb.set(extension.daemon.maxHeapMb)
    t.maxRendersPerSandbox.set(extension.daemon.maxRendersPerSandbox)
    t.warmSpare.set(extension.daemon.warmSpare)
    // Kotlin class output and the BTA incremental-compilation state
    // directory, both passed on as absolute paths.
    val buildDirKotlinClasses =
      project.layout.buildDirectory
        .dir("intermediates/built_in_kotlinc/$variantName/classes")
        .map { it.asFile.absolutePath }
    // Under the build directory, so a clean drops the incremental state. The history directory
    // below survives a clean.
    val btaStateDir =
      project.layout.buildDirectory
        .dir("compose-previews/daemon-state/bta-ic")
        .map { it.asFile.absolutePath }
    ComposePreviewTasks.wireBtaInputs(
      project = project,
      task = t,
      agpTestClasspath = daemonUnitTest?.classpath ?: project.files(),
      agpUnitTestTaskName = "test${capVariant}UnitTest",
      buildDirClasses = buildDirKotlinClasses,
      btaStateDir = btaStateDir,
      stageTwoIneligible = ComposePreviewTasks.detectStageTwoIneligibilityFor(project),
    )
    // This class must be reachable through `t.classpath`, which the renderer configuration
    // supplies.
    t.mainClass.set("ee.alnera.composeai.daemon.DaemonMain")
    // Without a unit-test launcher the task keeps its own default launcher.
    daemonUnitTest?.javaLauncher?.let {
      // Only the executable's absolute path is passed, as a provider.
      t.javaLauncher.set(it.map { launcher -> launcher.executablePath.asFile.absolutePath })
    }
    // Renderer artifacts from `daemonRendererConfig`, both as jars and
    // as `android-classes` directories.
    t.classpath.from(
      daemonRendererConfig.incoming
        .artifactView {
          // The same configuration is viewed twice, once per artifact type, so both packaged jars
          // and class directories reach the classpath.
          it.attributes.attribute(artifactType, "jar")
        }.files
    )
    t.classpath.from(
      daemonRendererConfig.incoming
        .artifactView {
          it.attributes.attribute(artifactType, "android-classes")
        }.files
    )
    // The JVM uses the first match on the classpath, so renderer artifacts take precedence over
    // the same classes in `resolvedClasspath` and the unit-test classpath.
    t.classpath.from(resolvedClasspath)
    // Unit-test class output directories.
    t.classpath.from(daemonUnitTest?.testClassesDirs ?: project.files())
    // Full unit-test runtime classpath.
    t.classpath.from(daemonUnitTest?.classpath ?: project.files())
    // The fixed JVM args come first; the heap flag is appended after them.
    t.jvmArgs.addAll(AndroidPreviewClasspath.buildJvmArgs())
    // Tie the JVM's `-Xmx` to the DSL.
    t.jvmArgs.add(extension.daemon.maxHeapMb.map { mb -> "-Xmx${mb}m" })
    // Robolectric configuration for the daemon JVM.
    t.systemProperties["robolectric.graphicsMode"] = "NATIVE"
    // These match the Robolectric values in `AndroidPreviewClasspath.buildSystemProperties`; keep
    // the two in step.
    t.systemProperties["robolectric.looperMode"] = "PAUSED"
    t.systemProperties["robolectric.conscryptMode"] = "OFF"
    t.systemProperties["robolectric.pixelCopyRenderMode"] = "hardware"
    // `true` makes Roborazzi record images rather than compare them.
    t.systemProperties["roborazzi.test.record"] = "true"
    // The manifest path is passed under three keys and also set as the manifest input below.
    t.systemProperties["composeai.render.manifest"] = manifestFile
    t.systemProperties["composeai.render.outputDir"] = rendersDir
    t.systemProperties["composeai.fonts.cacheDir"] = daemonFontsCacheDir
    t.systemProperties["composeai.fonts.offline"] = daemonFontsOffline

    // Fixed protocol and idle-timeout values, not taken from the DSL.
    t.systemProperties["composeai.daemon.protocolVersion"] = "1"
    // In milliseconds: 5000 is five seconds.
    t.systemProperties["composeai.daemon.idleTimeoutMs"] = "5000"
    // Mirror the `-Xmx` DSL value so the daemon knows the heap
    // ceiling it was launched with.
    t.systemProperties["composeai.daemon.maxHeapMb"] = extension.daemon.maxHeapMb.map { mb -> mb.toString() }
    // Mirror `maxRendersPerSandbox` for the daemon's sandbox recycling.
    t.systemProperties["composeai.daemon.maxRendersPerSandbox"] =
      extension.daemon.maxRendersPerSandbox.map { n -> n.toString() }
    // Warm-spare toggle.
    t.systemProperties["composeai.daemon.warmSpare"] =
      extension.daemon.warmSpare.map { b -> b.toString() }
    // Perfetto tracing; blank when disabled.
    t.systemProperties["composeai.daemon.perfettoTrace"] =
      AndroidPreviewSupport
        .resolveComposeAiTraceEnabled(project, extension)
        .map { on -> if (on) "true" else "" }
    // Module identity for the daemon.
    t.systemProperties["composeai.daemon.modulePath"] = project.path
    t.systemProperties["composeai.daemon.moduleProjectDir"] = project.layout.projectDirectory.asFile.absolutePath
    // Resolved lazily at execution: the classpath entries that start
    // with one of the user-class markers, joined with the platform
    // path separator.
    t.systemProperties["composeai.daemon.userClassDirs"] =
      t.classpath.elements.map { elements ->
        val absPaths = elements.map { it.asFile.absolutePath }
        // Only a prefix match: with an empty marker list the result is an empty string; a
        // classpath entry matching several markers still appears once.
        absPaths
          .filter { entry -> daemonUserClassMarkers.any { marker -> entry.startsWith(marker) } }
          .joinToString(java.io.File.pathSeparator)
      }
    // `registerAndroidTasks` passes the module's build file path here.
    t.systemProperties["composeai.daemon.cheapSignalFiles"] = daemonCheapSignalFiles
    t.systemProperties["composeai.daemon.previewsJsonPath"] = manifestFile
    t.systemProperties["composeai.daemon.resDirs"] = daemonResDirs
    t.systemProperties["composeai.harness.previewsManifest"] = manifestFile
    // History lives in the module directory, not the build directory, so a clean leaves it in
    // place.
    t.systemProperties["composeai.daemon.historyDir"] =
      project.layout.projectDirectory
        .dir(".compose-preview-history")
        .asFile.absolutePath
    // This is the root project's directory, not the module's.
    t.systemProperties["composeai.daemon.workspaceRoot"] = project.rootDir.absolutePath
    // Run from the module's project directory.
    t.workingDirectory.set(project.projectDir.absolutePath)

    // The daemon reads the same path from `composeai.render.manifest`,
    // `composeai.daemon.previewsJsonPath` and `composeai.harness.previewsManifest`.
    t.manifestPath.set(manifestFile)
    // The launch descriptor always sits directly in the preview output directory.
    t.outputFile.set(previewOutputDir.map { it.file("daemon-launch.json") })
  }
}
