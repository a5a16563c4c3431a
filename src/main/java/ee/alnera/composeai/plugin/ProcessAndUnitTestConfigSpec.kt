/*
 * Task spec that accepts exactly two task names built from the given variant string.
 */
package ee.alnera.composeai.plugin

import org.gradle.api.Task
import org.gradle.api.specs.Spec

// Matches the variant's resource-processing and unit-test-config tasks.
internal class ProcessAndUnitTestConfigSpec(private val capVariant: String) : Spec<Task> {
	/**
	 * For example, Debug matches processDebugResources and generateDebugUnitTestConfig.
	 */
	override fun isSatisfiedBy(task: Task): Boolean =
		task.name in listOf("process${capVariant}Resources", "generate${capVariant}UnitTestConfig")
}
