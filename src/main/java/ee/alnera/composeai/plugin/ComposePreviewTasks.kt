/*
 * Registers the Gradle tasks used by both platforms, the desktop task chain, and the daemon's
 * incremental-compile system properties. Every task goes through `register`, which sets the group
 * and the enabled guard before the caller's configuration runs. Registration is lazy, so the
 * configuration bodies run only when Gradle realizes the task. Discovery writes
 * `build/compose-previews/previews.json`. The desktop bundle task is handed that directory and the
 * discover task's name. `wireBtaInputs` only fills the daemon task's system-property map; the
 * values are read when that task resolves them.
 */
package ee.alnera.composeai.plugin

import ee.alnera.composeai.plugin.daemon.DaemonBootstrapTask
import java.io.File
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.type.ArtifactTypeDefinition
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.TaskProvider

/** Task registration shared by both platforms, the desktop tasks, and the daemon's compile inputs. */
internal object ComposePreviewTasks {
  /**
   * Group name that `gradle tasks` lists these tasks under.
   */
  const val GROUP = "compose preview"

  /** Registers [name] in the `compose preview` group, skipped while `composePreview.enabled` is false. */
  fun <T : Task> register(
    project: Project,
    extension: PreviewExtension,
    name: String,
    type: Class<T>,
    action: Action<in T>,
  ): TaskProvider<T> =
    project.tasks.register(name, type) { task ->
      task.group = GROUP
      // `onlyIf` is evaluated at execution time. A false guard skips this task, but its
      // dependencies still run.
      task.onlyIf(EnabledSpec(extension))
      // The caller's action runs after the group and guard are set, so it can see them and add
      // more.
      action.execute(task)
    }

  /** `composePreviewDiscover` over [classDirs], after the compile tasks named [compileTaskNames]. */
  fun registerDiscover(
    project: Project,
    extension: PreviewExtension,
    variantName: String,
    classDirs: Any,
    compileTaskNames: List<String>,
  ): TaskProvider<DiscoverPreviewsTask> =
    register(project, extension, "composePreviewDiscover", DiscoverPreviewsTask::class.java) { task ->
      task.description = "Discover @Preview functions into previews.json"
      // `classDirs` is untyped because `from` accepts many forms: Android passes a directory
      // provider and desktop passes a file collection.
      task.classDirs.from(classDirs)
      task.modulePath.set(project.path)
      task.variant.set(variantName)
      task.failOnEmpty.set(extension.failOnEmpty)
      // This is the same `previews.json` path the Android side derives for its render manifest.
      task.previewsJson.set(project.layout.buildDirectory.dir("compose-previews").map(PreviewsJsonTransformer))
      // The dependency is a live matching collection, so compile tasks registered later still
      // count. Which names match is decided by `DiscoverTaskSpec`.
      task.dependsOn(project.tasks.matching(DiscoverTaskSpec(compileTaskNames)))
    }

  /**
   * Why the daemon cannot recompile the module itself (stage two), or null: kapt and KSP generate
   * sources that the daemon's compiler would not regenerate.
   */
  fun detectStageTwoIneligibilityFor(project: Project): String? =
    listOf("org.jetbrains.kotlin.kapt" to "kapt", "com.google.devtools.ksp" to "KSP")
      .firstOrNull { (id, _) -> project.pluginManager.hasPlugin(id) }
      ?.let { (_, tool) -> "$tool is applied; the daemon cannot regenerate its sources" }

  /** The inputs the daemon's incremental compile (Build Tools API) reads, as system properties. */
  fun wireBtaInputs(
    project: Project,
    task: DaemonBootstrapTask,
    agpTestClasspath: FileCollection,
    agpUnitTestTaskName: String,
    buildDirClasses: Provider<String>,
    btaStateDir: Provider<String>,
    stageTwoIneligible: String?,
  ) {
    // Resolved only when the descriptor is built. Two files give `/a.jar:/b` on Unix, joined with
    // the platform path separator.
    task.systemProperties["composeai.daemon.bta.compileClasspath"] =
      project.provider { agpTestClasspath.files.joinToString(File.pathSeparator) { it.absolutePath } }
    // The key is `moduleName`, but the value is the unit-test task name as given.
    task.systemProperties["composeai.daemon.bta.moduleName"] = agpUnitTestTaskName
    task.systemProperties["composeai.daemon.bta.classesDir"] = buildDirClasses
    task.systemProperties["composeai.daemon.bta.stateDir"] = btaStateDir
    // Null becomes an empty string, so the key is always present. Otherwise it holds a reason such
    // as `kapt is applied; ...`.
    task.systemProperties["composeai.daemon.bta.stageTwoIneligible"] = stageTwoIneligible ?: ""
  }

  /** The desktop (Compose Multiplatform JVM) tasks: discover, classpath guard and bundle. */
  fun registerDesktopTasks(project: Project, extension: PreviewExtension) {
    // `getByType` throws when the project has no source sets, so desktop projects need the Java
    // source-set model.
    val main = project.extensions.getByType(SourceSetContainer::class.java).getByName("main")
    // Desktop discovery uses the fixed variant name `main` and the main source set's class
    // directories.
    val discover =
      registerDiscover(project, extension, "main", main.output.classesDirs, listOf("compileKotlin", "compileJava"))
    // `create` fails if a configuration with this name already exists. It is not consumable by
    // other projects.
    val toolClasspath = project.configurations.create("composePreviewDesktopRenderer") { it.isCanBeConsumed = false }
    register(
      project, extension, "composePreviewValidateClasspath", ValidateComposePreviewClasspathTask::class.java,
      ClasspathGuardConfigurer(toolClasspath, project) { "runtimeClasspath" },
    )
    // This is null without a `runtimeClasspath` configuration. The bundle then gets no jars and a
    // coordinate map from `EmptyCoordMapCallable`.
    val jarView = project.configurations.findByName("runtimeClasspath")?.incoming
      ?.artifactView(ArtifactTypeViewConfigurer(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE))
    val providers = project.providers
    // The resource is looked up next to this class. If it is absent, `!!` fails configuration.
    val pluginVersion = ComposePreviewTasks::class.java.getResource("plugin-version.txt")!!.readText().trim()
    register(
      project, extension, "composePreviewBundle", BundlePreviewTask::class.java,
      BundleTaskConfigurer(
        previewOutputDir = project.layout.buildDirectory.dir("compose-previews"),
        sourceClassDirs = main.output.classesDirs,
        moduleResourcesDirProvider = project.layout.buildDirectory.dir("resources/main"),
        depJarFiles = jarView?.files,
        coordMapProvider = jarView?.artifacts?.resolvedArtifacts?.map(CoordMapTransformer)
          ?: project.provider(EmptyCoordMapCallable),
        previewIdsProperty = providers.gradleProperty("composePreview.bundle.previewIds")
          .map { ids -> ids.split(',').map(String::trim).filter(String::isNotEmpty) },
        project = project,
        pluginVersionProperty = pluginVersion,
        resolvedOutput = providers.gradleProperty("composePreview.bundle.output").map { project.file(it) }
          .orElse(project.layout.buildDirectory.file("compose-previews/bundle.png").map { it.asFile }),
        discoverTaskName = discover.name,
        extension = extension,
      ),
    )
  }
}
