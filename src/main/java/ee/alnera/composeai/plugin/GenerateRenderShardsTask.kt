/*
 * Generates one Java source file per render shard. For `shards = 3` it writes
 * `RobolectricRenderTest_Shard0` through `_Shard2`, and each constructor calls `super(i, 3)`.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

/**
 * Generates `RobolectricRenderTest_Shard<i>` for i in 0 until [shards]; each renders its slice of
 * the previews by passing `(i, shards)` to `RobolectricRenderTest`.
 */
abstract class GenerateRenderShardsTask : DefaultTask() {
  @get:Input abstract val shards: Property<Int>

  @get:OutputDirectory abstract val outputDir: DirectoryProperty

  @TaskAction
  fun generate() {
    val count = shards.get()
    // The directory path mirrors the `package` line written into each file.
    val dir = outputDir.dir("ee/alnera/composeai/renderer").get().asFile
    dir.mkdirs()
    // A count of zero or less writes no files.
    for (i in 0 until count) {
      // `trimMargin` strips the leading `|` markers and indentation from each line of the
      // template.
      dir.resolve("RobolectricRenderTest_Shard$i.java").writeText(
        """
        |package ee.alnera.composeai.renderer;
        |
        |public class RobolectricRenderTest_Shard$i extends RobolectricRenderTest {
        |  public RobolectricRenderTest_Shard$i() {
        |    super($i, $count);
        |  }
        |}
        |""".trimMargin()
      )
    }
  }
}
