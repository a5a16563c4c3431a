package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.Directory
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.testing.Test

// Configures the Robolectric-backed render Test task.
internal class RenderTestConfigureAction(
	private val project: Project,
	private val capVariant: String,
	private val compileShardsTask: TaskProvider<JavaCompile>?,
	private val rendererClassDirs: ConfigurableFileCollection,
	private val resolvedClasspath: FileCollection,
	private val shardsEnabled: Boolean,
	private val shardCount: Int,
	private val manifestFile: Provider<String>,
	private val rendersDir: Provider<String>,
	private val rendersDirectory: Provider<Directory>,
	private val dataProductsDirectory: Provider<Directory>,
	private val discoverTask: TaskProvider<DiscoverPreviewsTask>,
	private val generateRobolectricPropertiesTask: TaskProvider<GenerateRobolectricPropertiesTask>,
	private val useLocalRenderer: Boolean,
	private val screenshotTestEnabled: Boolean,
) : Action<Test> {

	override fun execute(task: Test) {
		task.group = "compose preview"
		task.description = "Render Android previews via Robolectric"

		// Renderer classes (plus the shard compile output when sharding) followed by
		// AGP's unit-test classes for this variant.
		val agpTestTask = project.tasks.findByName("test${capVariant}UnitTest") as? Test
		// When the AGP unit-test task is absent, an empty collection keeps the sums below valid.
		val agpTestClassesDirs = agpTestTask?.testClassesDirs ?: project.files()
		// Order matters: renderer classes come before the shard output and AGP's test classes.
		task.testClassesDirs = if (compileShardsTask != null) {
			rendererClassDirs +
				project.files(compileShardsTask.map { it.destinationDirectory }) +
				agpTestClassesDirs
		} else {
			rendererClassDirs + agpTestClassesDirs
		}
		val agpTestClasspath = agpTestTask?.classpath ?: project.files()
		// The shard output and the shard task's own compile classpath are added so the shard
		// classes can load and link at runtime.
		task.classpath = if (compileShardsTask != null) {
			resolvedClasspath +
				project.files(compileShardsTask.map { it.destinationDirectory }) +
				project.files(compileShardsTask.map { it.classpath }) +
				agpTestClassesDirs +
				agpTestClasspath
		} else {
			resolvedClasspath + agpTestClassesDirs + agpTestClasspath
		}

		if (shardsEnabled) {
			// Shard classes run in parallel forks.
			task.include("**/RobolectricRenderTest_Shard*.class")
			// One fork per shard, e.g. shardCount 4 gives up to 4 parallel JVMs.
			task.maxParallelForks = shardCount
		} else {
			// Without shards only the single render test class is run, so any shard classes are
			// never picked up.
			task.include("**/RobolectricRenderTest.class")
		}
		task.useJUnit()

		// Carry over AGP's unit-test JVM args, then add the renderer's own.
		task.jvmArgs(agpTestTask?.jvmArgs ?: emptyList<String>())
		// Renderer args are added after AGP's, so they appear later on the command line.
		task.jvmArgs(AndroidPreviewClasspath.buildJvmArgs())

		// Reuse AGP's Java launcher when it has one.
		agpTestTask?.javaLauncher?.orNull?.let { task.javaLauncher.set(it) }

		val fontsCacheDir =
			project.layout.projectDirectory
				.dir(".compose-preview-history")
				.dir("fonts")
				.asFile
				.absolutePath
		// Defaults to "false" when the Gradle property is not set.
		val fontsOffline =
			project.providers.gradleProperty("composePreview.fontsOffline").orElse("false")
		// Render options are resolved here and passed as fixed system properties.
		AndroidPreviewClasspath.buildSystemProperties(
				manifestFile.get(),
				rendersDir.get(),
				fontsCacheDir,
				fontsOffline.get(),
			)
			.forEach { (key, value) -> task.systemProperty(key, value) }

		// Display filters reach the forked JVM through an argument provider.
		task.jvmArgumentProviders.add(
			AndroidPreviewSupport.DisplayFilterSystemPropsProvider(
				AndroidPreviewSupport.resolveDisplayFilterFilters(project)
			)
		)

		// Tier system property, also supplied through an argument provider.
		val tierProvider = AndroidPreviewSupport.resolveTier(project)
		// Added through a provider so the tier is read only when the JVM is forked.
		task.jvmArgumentProviders.add(AndroidPreviewSupport.TierSystemPropProvider(tierProvider))

		// Only full-tier runs are cacheable; the spec is evaluated at execution time.
		task.outputs.cacheIf(
			"composePreviewRender caches tier=full runs only",
			FullTierCacheSpec(tierProvider),
		)

		// Declare the render and data-product output directories.
		task.outputs.dir(rendersDirectory).withPropertyName("rendersDir")
		// Named output properties let the build cache store and restore both directories.
		task.outputs.dir(dataProductsDirectory).withPropertyName("dataProductsDir")

		// Runs before the test action, so a bad classpath fails the task before any rendering
		// starts.
		task.doFirst(ValidateApplicationOnClasspathAction(task))
		// Discovery must finish first, because its manifest feeds the render run.
		task.dependsOn(discoverTask)
		// The generated robolectric.properties must exist before the tests run.
		task.dependsOn(generateRobolectricPropertiesTask)

		// Build the local renderer's Kotlin classes first.
		if (useLocalRenderer) {
			// Absolute path into the renderer-android project; the task must exist there for this
			// variant.
			task.dependsOn(":renderer-android:compile${capVariant}Kotlin")
		}

		// In screenshot-test mode, compile the screenshot-test sources first.
		if (screenshotTestEnabled) {
			// Relative task name resolved in this project.
			task.dependsOn("compile${capVariant}ScreenshotTestKotlin")
		}

		// Depend on AGP's resource processing and unit-test config generation for this variant.
		task.dependsOn(project.tasks.matching(ProcessAndUnitTestConfigSpec(capVariant)))

		// Compile the shard classes before running.
		if (compileShardsTask != null) {
			// Shard sources must be compiled before their output directory is added to the test
			// classes.
			task.dependsOn(compileShardsTask)
		}
	}
}
