package ee.alnera.composeai.plugin

import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.testing.Test

// Checks the test task's resolved classpath before it runs.
internal class ValidateApplicationOnClasspathAction(private val test: Test) : Action<Task> {
	/**
	 * Resolving test.classpath.files here forces classpath resolution at execution time, just
	 * before the tests start.
	 */
	override fun execute(task: Task) {
		AndroidPreviewClasspath.validateApplicationOnClasspath(test.classpath.files)
	}
}
