package ee.alnera.composeai.plugin

import ee.alnera.composeai.plugin.ComposePreviewTasks.register
import ee.alnera.composeai.plugin.daemon.DaemonBootstrapTask
import java.io.File
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.type.ArtifactTypeDefinition
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.testing.Test
import org.gradle.process.CommandLineArgumentProvider

/** The Android side: per-variant configurations and tasks, and the render run's settings. */
internal object AndroidPreviewSupport {
  /**
   * Registers discovery, the Robolectric properties, the optional shards, the render Test task and
   * the daemon descriptor for `composePreview.variant`.
   */
  fun registerAndroidTasks(project: Project, extension: PreviewExtension) {
    // Read eagerly with `get()`, which throws when `composePreview.variant` has no value. This
    // runs after the build script, so the DSL value is final.
    val variantName = extension.variant.get()
    // For example, `debug` gives `Debug`, which builds names such as `testDebugUnitTest` and
    // `compileDebugKotlin`.
    val capVariant = variantName.replaceFirstChar(Char::uppercaseChar)
    val buildDir = project.layout.buildDirectory
    val previewOutputDir = buildDir.dir("compose-previews")
    val manifestFile = previewOutputDir.map(PreviewsJsonTransformer).map { it.asFile.absolutePath }
    val rendersDirectory = previewOutputDir.map(RendersDirTransformer)
    val rendersDir = rendersDirectory.map(DirectoryAbsolutePathTransformer)
    val artifactType = ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE
    // The renderer and the daemon get separate configurations of the same shape, so each resolves
    // on its own.
    val rendererConfig = rendererConfiguration(project, extension, "composePreviewRenderer$capVariant", variantName)
    val daemonConfig = rendererConfiguration(project, extension, "composePreviewDaemon$capVariant", variantName)
    val robolectricPropertiesDir = buildDir.dir("generated/compose-previews/robolectric")
    val rendererClassDirs =
      project.files(rendererConfig.incoming.artifactView(AndroidClassesArtifactViewAction(artifactType)).files)
    // Classpath order is jars, then `android-classes` directories, then the generated Robolectric
    // properties directory as one more root.
    val resolvedClasspath = project.files(
      rendererConfig.incoming.artifactView(JarArtifactViewAction(artifactType)).files,
      rendererClassDirs,
      robolectricPropertiesDir,
    )
    // True only when the root build contains a `:renderer-android` project.
    val useLocalRenderer = project.rootProject.findProject(":renderer-android") != null
    val screenshotTestEnabled = project.pluginManager.hasPlugin("com.android.compose.screenshot")
    // Read reflectively, so the plugin has no compile dependency on AGP.
    val consumerCompileSdk = project.provider {
      // Null when there is no `android` extension. If that extension has no `getCompileSdk`,
      // `getMethod` throws when this provider is queried.
      project.extensions.findByName("android")?.let { it.javaClass.getMethod("getCompileSdk").invoke(it) as Int? }
    }

    val discover = ComposePreviewTasks.registerDiscover(
      project, extension, variantName,
      buildDir.dir("intermediates/built_in_kotlinc/$variantName/classes"),
      listOf("compile${capVariant}Kotlin", "compile${capVariant}JavaWithJavac"),
    )
    // Screenshot-test sources hold previews too, so discovery also waits for their compile task.
    if (screenshotTestEnabled) {
      discover.configure {
        it.dependsOn(project.tasks.matching(CompileTaskNameSpec(listOf("compile${capVariant}ScreenshotTestKotlin"))))
      }
    }
    val robolectricProperties = register(
      project, extension, "composePreviewRobolectricProperties", GenerateRobolectricPropertiesTask::class.java,
      GenerateRobolectricPropertiesConfigAction(extension, consumerCompileSdk, robolectricPropertiesDir),
    )
    val shardCount = extension.shards.get()
    // Shards are used only for more than one. A value of 1, 0 or below gives a single render task,
    // and `compileShards` stays null.
    val compileShards = if (shardCount > 1) {
      val generateShards = register(
        project, extension, "composePreviewRenderShards", GenerateRenderShardsTask::class.java,
      ) {
        it.description = "Generate $shardCount render shard test classes"
        it.shards.set(shardCount)
        it.outputDir.set(buildDir.dir("generated/compose-previews/shards"))
      }
      register(
        project, extension, "composePreviewCompileRenderShards", JavaCompile::class.java,
        ShardCompileAction(
          generateShards, resolvedClasspath, buildDir.dir("intermediates/compose-previews/shards"),
          useLocalRenderer, capVariant,
        ),
      )
    } else {
      null
    }
    val render = register(
      project, extension, "composePreviewRender", Test::class.java,
      RenderTestConfigureAction(
        project, capVariant, compileShards, rendererClassDirs, resolvedClasspath, shardCount > 1, shardCount,
        manifestFile, rendersDir, rendersDirectory, previewOutputDir.map { it.dir("data") }, discover,
        robolectricProperties, useLocalRenderer, screenshotTestEnabled,
      ),
    )
    // When no such unit-test task exists, `findByName` returns null and nothing is wired.
    if (extension.renderBeforeUnitTests.get()) {
      project.tasks.findByName("test${capVariant}UnitTest")?.dependsOn(render)
    }

    // The fonts settings as the render uses them (RenderTestConfigureAction).
    val fontsCacheDir =
      project.layout.projectDirectory.dir(".compose-preview-history").dir("fonts").asFile.absolutePath
    // Passed through as a string and read by the daemon. It is `false` when the property is unset.
    val fontsOffline = project.providers.gradleProperty("composePreview.fontsOffline").orElse("false")
    val resDirs = project.provider {
      // For `debug`, this checks `src/main/res` and `src/debug/res`. Missing directories are
      // dropped, so the result is empty when neither exists.
      listOf("src/main/res", "src/$variantName/res").map(project::file).filter(File::isDirectory)
        .joinToString(File.pathSeparator) { it.absolutePath }
    }
    register(
      project, extension, "composePreviewDaemonBootstrap", DaemonBootstrapTask::class.java,
      DaemonBootstrapConfigureAction(
        project, capVariant, variantName, extension, daemonConfig, resolvedClasspath, manifestFile, rendersDir,
        fontsCacheDir, fontsOffline, project.buildFile.absolutePath, resDirs, previewOutputDir, artifactType,
        listOf(buildDir.get().asFile.absolutePath),
      ),
    )
  }

  /**
   * A resolvable configuration extending the variant's unit-test runtime classpath; with
   * `manageDependencies` it also gets the Hamcrest pin and the KMP Android-sibling swap.
   */
  private fun rendererConfiguration(
    project: Project,
    extension: PreviewExtension,
    name: String,
    variantName: String,
  ): Configuration =
    project.configurations.create(name) { config ->
      config.isCanBeConsumed = false
      // When the variant has no unit-test runtime classpath, the configuration extends nothing and
      // resolves only what is added to it directly.
      project.configurations.findByName("${variantName}UnitTestRuntimeClasspath")?.let { config.extendsFrom(it) }
      if (extension.manageDependencies.get()) {
        // Both actions run for every dependency, in this order.
        config.resolutionStrategy.eachDependency(HamcrestResolutionAction)
        config.resolutionStrategy.eachDependency(KmpSiblingResolutionAction)
      }
    }

  /** True when the `composeAiTrace` preview extension has all checks, or any check, enabled. */
  fun resolveComposeAiTraceEnabled(project: Project, extension: PreviewExtension): Provider<Boolean> =
    project.provider {
      // False when no `composeAiTrace` config is declared.
      extension.previewExtensions.configs.findByName("composeAiTrace")
        ?.let { it.allChecksEnabled.get() || it.checks.get().isNotEmpty() } ?: false
    }

  /** Gradle property `composePreview.displayFilter.filters`; blank when unset. */
  fun resolveDisplayFilterFilters(project: Project): Provider<String> =
    project.providers.gradleProperty("composePreview.displayFilter.filters").orElse("")

  /** Gradle property `composePreview.tier`; `full` when unset. */
  fun resolveTier(project: Project): Provider<String> =
    project.providers.gradleProperty("composePreview.tier").orElse("full")

  /** Passes the display filters to the render JVM; nothing when they are blank. */
  class DisplayFilterSystemPropsProvider(@get:Input val filters: Provider<String>) : CommandLineArgumentProvider {
    // A blank value, including whitespace only, passes no property, so the render JVM sees it
    // unset rather than empty.
    override fun asArguments(): List<String> =
      filters.get().let { if (it.isBlank()) emptyList() else listOf("-Dcomposeai.displayFilter.filters=$it") }
  }

  /** Passes the render tier to the render JVM, read only when the JVM is forked. */
  class TierSystemPropProvider(@get:Input val tier: Provider<String>) : CommandLineArgumentProvider {
    /**
     * Always passed. It is `full` when the Gradle property is unset.
     */
    override fun asArguments(): List<String> = listOf("-Dcomposeai.render.tier=${tier.get()}")
  }

  /** The SDK inputs of the properties task: the DSL's `sdkVersion` and the consumer's compileSdk. */
  fun wireSdkInputs(
    task: GenerateRobolectricPropertiesTask,
    sdkVersion: Property<Int>,
    consumerCompileSdk: Provider<Int>,
  ) {
    task.sdkVersion.set(sdkVersion)
    task.consumerCompileSdk.set(consumerCompileSdk)
  }

  /**
   * The Android sibling of an androidx KMP artifact resolved in its desktop or JVM-stub form, e.g.
   * `ui-desktop` gives `ui-android`; null for anything else.
   */
  fun kmpAndroidSiblingName(group: String, name: String): String? {
    if (!group.startsWith("androidx.")) return null
    // `ui-jvmstubs` also gives the stem `ui`. Names with neither suffix, and groups not starting
    // with `androidx.`, give null.
    val stem = listOf("-desktop", "-jvmstubs").firstOrNull(name::endsWith)?.let(name::removeSuffix)
    return stem?.let { "$it-android" }
  }
}
