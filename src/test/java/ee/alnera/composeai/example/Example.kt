package ee.alnera.composeai.example

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part for a module: `<android|desktop> <module dir> [task ...]` applies the host
 * stand-in and the plugin, runs the after-evaluate step, then each named task's actions in order.
 */
fun main(args: Array<String>) {
  val project = ProjectBuilder.builder().withProjectDir(File(args[1]).absoluteFile).build()
  // Any first argument other than `android` selects the desktop host.
  project.pluginManager.apply(if (args[0] == "android") "com.android.library" else "org.jetbrains.compose")
  project.pluginManager.apply("ee.alnera.composeai.preview")
  (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
  val failure = runCatching {
    for (name in args.drop(2)) {
      val task = project.tasks.getByName(name)
      // Dependencies are not run; name the tasks in the order their inputs need, e.g. discovery
      // before bundling.
      task.actions.forEach { it.execute(task) }
      task.outputs.files.forEach { println("$name -> $it") }
    }
  }.exceptionOrNull()
  failure?.printStackTrace()
  // Exit code 1 when any task failed, 0 otherwise.
  exitProcess(if (failure == null) 0 else 1) // Gradle's service threads would keep the JVM alive
}
