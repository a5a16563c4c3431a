package ee.alnera.composeai.plugin

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/** One `@Preview` function; `id` is `<class>.<function>`. */
@Serializable
data class PreviewEntry(val id: String, val className: String, val functionName: String, val name: String)

/** The `previews.json` manifest written by discovery and read by the render and the bundle. */
@Serializable
data class PreviewManifest(val module: String, val variant: String, val previews: List<PreviewEntry>)

/**
 * Lists the functions annotated with the Android or the desktop `@Preview` (repeated ones too) by
 * reading the module's class files, without loading them, and writes `previews.json`.
 */
abstract class DiscoverPreviewsTask : DefaultTask() {
  @get:InputFiles
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val classDirs: ConfigurableFileCollection

  @get:Input abstract val modulePath: Property<String>

  @get:Input abstract val variant: Property<String>

  @get:Input abstract val failOnEmpty: Property<Boolean>

  @get:OutputFile abstract val previewsJson: RegularFileProperty

  @TaskAction
  fun discover() {
    // Sorting by id makes the output independent of file-tree order, so `previews.json` changes
    // only when the previews do.
    val previews =
      classDirs.asFileTree.matching { it.include("**/*.class") }.flatMap(::previewsIn).sortedBy { it.id }
    // With `failOnEmpty` false, an empty manifest is still written.
    if (previews.isEmpty() && failOnEmpty.get()) {
      throw GradleException("No @Preview functions found in ${modulePath.get()} (composePreview.failOnEmpty)")
    }
    val file = previewsJson.get().asFile
    file.parentFile.mkdirs()
    file.writeText(Json.encodeToString(PreviewManifest(modulePath.get(), variant.get(), previews)))
  }

  private fun previewsIn(classFile: File): List<PreviewEntry> {
    val collector = PreviewCollector()
    // `SKIP_CODE` leaves method bodies unparsed. Annotations are still visited, and the class
    // files are never loaded.
    ClassReader(classFile.readBytes()).accept(collector, ClassReader.SKIP_CODE)
    return collector.previews
  }

  /** Collects each method carrying a `@Preview`, named after its first `name` argument. */
  private class PreviewCollector : ClassVisitor(Opcodes.ASM9) {
    val previews = mutableListOf<PreviewEntry>()
    private var className = ""

    override fun visit(
      version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<String>?,
    ) {
      // ASM calls `visit` before any `visitMethod`, so the name is set in time. `com/x/Foo$Bar`
      // becomes `com.x.Foo$Bar`.
      className = name.replace('/', '.')
    }

    override fun visitMethod(
      access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<String>?,
    ): MethodVisitor {
      // The flag, the names and the visitors are created per method, so nothing carries over
      // between methods.
      var annotated = false
      val names = mutableListOf<String>()
      val preview = object : AnnotationVisitor(Opcodes.ASM9) {
        override fun visit(key: String?, value: Any?) {
          // Only a non-empty string `name` counts. Other arguments and blank names are ignored.
          if (key == "name" && value is String && value.isNotEmpty()) names += value
        }
      }
      // A repeated `@Preview` is compiled into its `Container` annotation holding an array of them.
      val container = object : AnnotationVisitor(Opcodes.ASM9) {
        // Returning `this` sends each array element to `visitAnnotation` below.
        override fun visitArray(key: String?) = this

        // Every repeated `@Preview` feeds the same visitor, so `names` collects them all, but only
        // the first is used.
        override fun visitAnnotation(key: String?, desc: String) = preview.also { annotated = true }
      }
      return object : MethodVisitor(Opcodes.ASM9) {
        override fun visitAnnotation(desc: String, visible: Boolean): AnnotationVisitor? =
          when (desc) {
            // The Android and the desktop annotations are handled alike.
            PREVIEW, DESKTOP_PREVIEW -> preview.also { annotated = true }
            PREVIEW_CONTAINER -> container
            else -> null
          }

        override fun visitEnd() {
          // A method without a non-empty `name` uses its function name. For example,
          // `ButtonPreview` in `com.x.UiKt` gets the id `com.x.UiKt.ButtonPreview`.
          if (annotated) previews += PreviewEntry("$className.$name", className, name, names.firstOrNull() ?: name)
        }
      }
    }
  }

  private companion object {
    /**
     * JVM type descriptors, as ASM passes them to `visitAnnotation`.
     */
    const val PREVIEW = "Landroidx/compose/ui/tooling/preview/Preview;"
    const val PREVIEW_CONTAINER = "Landroidx/compose/ui/tooling/preview/Preview\$Container;"
    const val DESKTOP_PREVIEW = "Landroidx/compose/desktop/ui/tooling/preview/Preview;"
  }
}
