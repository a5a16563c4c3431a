package ee.alnera.composeai.plugin

import org.gradle.api.Task
import org.gradle.api.specs.Spec

// Matches the screenshot-test compile tasks by name.
internal class CompileTaskNameSpec(private val screenshotCompileTaskNames: List<String>) : Spec<Task> {

    /**
     * Exact, case-sensitive name match; an empty list matches no task.
     */
    override fun isSatisfiedBy(task: Task) = screenshotCompileTaskNames.contains(task.name)
}
