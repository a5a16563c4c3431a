/*
 * Configures a JavaCompile task that compiles the sources produced by the shard-generation task
 * into the shard classes directory, using the resolved classpath and Java release 21.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.file.Directory
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.compile.JavaCompile

internal class ShardCompileAction(
  private val generateShardsTask: TaskProvider<GenerateRenderShardsTask>,
  private val resolvedClasspath: FileCollection,
  private val shardClassesDir: Provider<Directory>,
  private val useLocalRenderer: Boolean,
  private val capVariant: String,
) : Action<JavaCompile> {
  override fun execute(compileShards: JavaCompile) {
    compileShards.group = "compose preview"
    compileShards.description = "Compile generated shard test subclasses"
    // The source is a lazy mapping of the generator's output directory, so it is read only when
    // the compile resolves its inputs.
    compileShards.source(generateShardsTask.map { it.outputDir.get().asFileTree })
    compileShards.classpath = resolvedClasspath
    compileShards.destinationDirectory.set(shardClassesDir)
    compileShards.options.release.set(21)
    // An explicit dependency, so generation always runs before this compile.
    compileShards.dependsOn(generateShardsTask)
    // With the local renderer, renderer-android's Kotlin compile for
    // this variant has to run first.
    if (useLocalRenderer) {
      compileShards.dependsOn(":renderer-android:compile${capVariant}Kotlin")
    }
  }
}
