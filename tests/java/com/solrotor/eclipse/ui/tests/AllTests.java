/*
 * Runs every UI test class of the plug-in as one JUnit 4 suite, in the listed order.
 */
package com.solrotor.eclipse.ui.tests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({ PluginTest.class, ReferencesTest.class, ChangeRequestTest.class, WorkspaceTest.class, EditCycleTest.class, MergeTest.class,
		BatchTest.class, HooksTest.class })
public class AllTests {
}
