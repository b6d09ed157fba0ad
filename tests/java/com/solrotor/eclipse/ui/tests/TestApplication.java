/*
 * Runs as an Equinox application: creates the display and workbench, and once the workbench has
 * started runs the JUnit tests on a separate thread, leaving the UI thread free for the tests'
 * sync and async calls. The runner thread stores its Result and then always queues a workbench
 * close, which lets createAndRunWorkbench return on the main thread. start then prints the counts
 * and picks the exit code, counting a missing result as one failure.
 */
package com.solrotor.eclipse.ui.tests;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.ide.IDE;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Starts the workbench, runs AllTests off the UI thread, prints "N passed, N failed" and closes
 * the workbench; the exit code is 1 when a test failed.
 */
public class TestApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		// One-element array so the runner thread's lambda can hand back its result; it is read
		// only after the workbench has closed.
		Result[] result = new Result[1];
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public String getInitialWindowPerspectiveId() {
					return "org.eclipse.ui.resourcePerspective";
				}

				public void initialize(IWorkbenchConfigurer configurer) {
					super.initialize(configurer);
					IDE.registerAdapters();
				}

				public void postStartup() {
					// Tests block in UI.sync and wait loops, so running them on the UI thread
					// would deadlock.
					Thread runner = new Thread(() -> {
						try {
							result[0] = run();
						} finally {
							// The close is queued even when run throws; otherwise
							// createAndRunWorkbench would never return.
							display.asyncExec(() -> PlatformUI.getWorkbench().close());
						}
					}, "SolroTor tests");
					runner.start();
				}
			});
		} finally {
			display.dispose();
		}
		Result r = result[0];
		// A null result means run threw, for instance on an unknown class name, and is reported as
		// 0 passed, 1 failed.
		int failed = r == null ? 1 : r.getFailureCount();
		int passed = r == null ? 0 : r.getRunCount() - r.getFailureCount();
		System.out.println(passed + " passed, " + failed + " failed");
		// For example 12 run with 1 failure prints "11 passed, 1 failed" and exits with 1.
		return failed == 0 ? IApplication.EXIT_OK : Integer.valueOf(1);
	}

	private static Result run() {
		JUnitCore junit = new JUnitCore();
		junit.addListener(new RunListener() {
			public void testStarted(Description description) {
				System.out.println("TEST " + description.getDisplayName());
			}

			public void testFailure(Failure failure) {
				System.out.println("FAIL " + failure.getDescription().getDisplayName() + ": " + failure.getMessage());
				failure.getException().printStackTrace(System.out);
			}
		});
		// -Dtests=ReferencesTest,... runs only those classes of this package.
		String only = System.getProperty("tests");
		if (only == null) {
			return junit.run(AllTests.class);
		}
		java.util.List<Class<?>> classes = new java.util.ArrayList<Class<?>>();
		// Names are trimmed, so "A, B" works; an unknown name throws and ends the run with no
		// result.
		for (String name : only.split(",")) {
			try {
				classes.add(Class.forName(TestApplication.class.getPackageName() + "." + name.trim()));
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return junit.run(classes.toArray(new Class<?>[0]));
	}

	public void stop() {
	}
}
