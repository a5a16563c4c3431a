/*
 * Packs the chosen previews into a single file that is a PNG followed by a ZIP archive. The task
 * reads the manifest written by discovery and narrows it to the requested ids, failing on any id
 * it cannot find. It then writes the image bytes and, on the same buffered stream, the ZIP
 * entries. Dependency jars that have a coordinate are only named in `bundle.json`, while the rest
 * are copied into the archive.
 */
package ee.alnera.composeai.plugin

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

/** The bundle's `bundle.json`: where it came from and the classpath to render it with. */
@Serializable
data class BundleDescriptor(
  val modulePath: String,
  val backend: String,
  val producedBy: String,
  val previewIds: List<String>,
  val classpath: List<String>,
)

/**
 * Packs the selected previews into one file that is both a PNG (the first preview's render, or a
 * 1x1 placeholder before any render) and a ZIP of `bundle.json`, the filtered `previews.json`, the
 * module's classes and resources under `classes/`, and the jars without a coordinate under `libs/`.
 */
abstract class BundlePreviewTask : DefaultTask() {
  /**
   * Path sensitivity NONE means only the manifest's content counts for up-to-date checks, not
   * where it lives.
   */
  @get:InputFile @get:PathSensitive(PathSensitivity.NONE) abstract val previewsJson: RegularFileProperty

  /**
   * Every file under each class root is stored under `classes/`, keyed by its path relative to
   * that root.
   */
  @get:Classpath abstract val moduleClassDirs: ConfigurableFileCollection

  @get:InputFiles @get:Optional @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val moduleResourcesDir: DirectoryProperty

  /**
   * Only regular files are kept. A jar whose absolute path has a coordinate is listed by that
   * coordinate; any other jar is copied into `libs/`.
   */
  @get:Classpath abstract val dependencyJars: ConfigurableFileCollection

  /** Absolute jar path to its coordinate, e.g. `maven:g:a:v:jar`. */
  @get:Input abstract val dependencyCoordinates: MapProperty<String, String>

  /**
   * This is not tracked as an input, so a new render here does not make the task out of date. Only
   * `<first id>.png` is read from it.
   */
  @get:Internal abstract val rendersDir: DirectoryProperty

  /** Ids to bundle; empty bundles every discovered preview. */
  @get:Input abstract val previewIds: ListProperty<String>

  @get:Input abstract val modulePath: Property<String>

  @get:Input abstract val backend: Property<String>

  @get:Input abstract val producedBy: Property<String>

  @get:OutputFile abstract val output: RegularFileProperty

  @TaskAction
  fun bundle() {
    val manifest = Json.decodeFromString<PreviewManifest>(previewsJson.get().asFile.readText())
    val ids = previewIds.get()
    // The filter keeps manifest order, which discovery sorts by id, not the order of `ids`.
    val selected = if (ids.isEmpty()) manifest.previews else manifest.previews.filter { it.id in ids }
    // Example: ids `[a.B, x.Y]` against a manifest holding only `a.B` leave `x.Y` unknown, and the
    // task fails naming it. With no ids and an empty manifest, the message shows the empty id
    // list.
    val unknown = ids - selected.map { it.id }.toSet()
    if (selected.isEmpty() || unknown.isNotEmpty()) {
      throw GradleException(
        "composePreviewBundle: no preview with id ${unknown.ifEmpty { ids }} in ${previewsJson.get().asFile}; " +
          "discovered: ${manifest.previews.map { it.id }}"
      )
    }
    // CoordMapTransformer's `unknown:` entries (file dependencies) name no coordinate.
    val coordinates = dependencyCoordinates.get().filterValues { !it.startsWith("unknown:") }
    val jars = dependencyJars.files.filter { it.isFile }
    // The classpath keeps jar order. `/c/foo.jar` mapped to `maven:g:a:v:jar` appears as that
    // coordinate, and an unmapped `bar.jar` appears as `libs/bar.jar`.
    val descriptor = BundleDescriptor(
      modulePath.get(), backend.get(), producedBy.get(), selected.map { it.id },
      jars.map { coordinates[it.absolutePath] ?: "libs/${it.name}" },
    )
    // The image is the first selected preview in manifest order, which is not necessarily the
    // first id passed in.
    val render = rendersDir.get().file("${selected.first().id}.png").asFile
    val file = output.get().asFile
    file.parentFile.mkdirs()
    file.outputStream().buffered().use { out ->
      out.write(if (render.isFile) render.readBytes() else placeholderPng())
      // Closing the ZIP stream also finishes and closes `out`.
      ZipOutputStream(out).use { zip ->
        fun put(name: String, bytes: ByteArray) {
          zip.putNextEntry(ZipEntry(name))
          zip.write(bytes)
          zip.closeEntry()
        }
        put("bundle.json", Json.encodeToString(descriptor).toByteArray())
        // Module and variant are kept, and only the selected entries remain.
        put("previews.json", Json.encodeToString(manifest.copy(previews = selected)).toByteArray())
        val roots = moduleClassDirs.files + listOfNotNull(moduleResourcesDir.orNull?.asFile)
        for (root in roots.filter { it.isDirectory }) {
          root.walkTopDown().filter { it.isFile }.forEach { put("classes/${it.relativeTo(root).invariantSeparatorsPath}", it.readBytes()) }
        }
        jars.filter { it.absolutePath !in coordinates }.forEach { put("libs/${it.name}", it.readBytes()) }
      }
    }
  }

  /**
   * A fresh ARGB image has all pixels zero, so the placeholder is one transparent pixel.
   */
  private fun placeholderPng(): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
}
