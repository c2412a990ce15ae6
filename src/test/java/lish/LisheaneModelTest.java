/*
 * Checks the whole application model with Minimal-J's ModelTest and fails with every reported
 * problem, one per line.
 */
package lish;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.minimalj.model.test.ModelTest;

public class LisheaneModelTest {

	@Test
	public void entityClassesHaveNoProblems() {
		ModelTest modelTest = new ModelTest(new Lisheane());
		assertTrue(modelTest.isValid(), () -> String.join("\n", modelTest.getProblems()));
	}
}
