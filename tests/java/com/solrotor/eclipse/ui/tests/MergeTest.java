/*
 * Drives the Team menu merge and recommon actions through the workbench as a user would, then
 * checks the outcome both in the workspace (read-only flag, checked-out state, file text) and in
 * the repository through the file wrapper (version counts, files out for edit). setUp extracts the
 * src project from the Repository view, and app and config are handles into it. The helpers must
 * follow the UI's order: a menu action opens a wizard, its Finish may open a compare editor, and
 * closing that editor raises the check-in questions that the tests answer with UI.answer.
 */
package com.solrotor.eclipse.ui.tests;

import static com.solrotor.eclipse.ui.tests.EditCycleTest.checkedOut;
import static com.solrotor.eclipse.ui.tests.EditCycleTest.content;
import static com.solrotor.eclipse.ui.tests.EditCycleTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareEditorInput;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;

/**
 * Merging a locally edited file into the repository, merging a
 * file with another generic and recommoning it, on the src project (local root "src") of
 * webapp->main, where Config.java differs from release-1's and App.java is common to both.
 */
public class MergeTest {
	/**
	 * Repository directory of both files, as the wrapper's version queries take it; it keeps the
	 * "src" local root that the workspace paths below drop.
	 */
	private static final String DIR = "src/com/example";
	private IViewPart view;
	private IFile app;
	private IFile config;
	/**
	 * Vectors handed to the wrapper to count versions and list files out for edit on each generic;
	 * release is only queried in the recommon tests, to show both sides were unlocked.
	 */
	private final Vector main = Fixture.vector("alice", "main");
	private final Vector release = Fixture.vector("alice", "release-1");

	@Before
	public void setUp() throws Exception {
		Fixture.reset();
		Fixture.reference("alice", "alice1");
		view = UI.showView(SolroTor_ServerView.SERVER_VIEW_ID);
		IProject src = WorkspaceTest.extractSrcAsProject(view);
		app = src.getFile("com/example/App.java");
		config = src.getFile("com/example/Config.java");
	}

	@After
	public void tearDown() throws Exception {
		// Resetting after each test as well keeps check-outs or bound projects left by a failing
		// test from reaching the next one.
		Fixture.reset();
	}

	/**
	 * What the first key typed into a read-only file does, answered "Edit Locally".
	 */
	private static void editLocally(IFile file) {
		// validateEdit opens a modal question, so it is queued with UI.async; a sync call would
		// block the test thread until the dialog closed, and the answer on the next line could
		// never be given.
		UI.async(() -> file.getWorkspace().validateEdit(new IFile[] { file }, UI.page().getWorkbenchWindow().getShell()));
		UI.answer("Unable to edit file", "is not Checked-Out", "Edit Locally");
		// Settling waits until the dialog has gone and the UI queue is drained, so Edit Locally
		// has finished before the caller writes to the file.
		UI.settle();
	}

	/**
	 * Team > Merge into Repository ... under CR 1, force-loading or not.
	 */
	private static void mergeIntoRepository(IFile file, boolean forceLoad) {
		UI.teamMenu(file, "Merge into Repository ...");
		Shell wizard = UI.waitShell("Merge");
		// choose selects the first row whose text starts with "1".
		UI.choose(wizard, "1");
		if (forceLoad) {
			// A click toggles the checkbox, so it must happen at most once per wizard.
			UI.click(wizard, "Force load (check the workspace file in as it is, without a compare)");
		}
		UI.click(wizard, "Finish");
		// No settle here, unlike withGeneric: settle fails while a dialog stays open, and the
		// no-differences and force-load paths leave one for the caller to answer.
		UI.waitClosed(wizard);
	}

	/**
	 * Team > Merge with Generic ... or Recommon with Generic ... under CR 1 with release-1.
	 */
	private static void withGeneric(IFile file, String menu, String title) {
		UI.teamMenu(file, menu);
		Shell wizard = UI.waitShell(title);
		UI.choose(wizard, "1");
		UI.choose(wizard, "release-1");
		UI.click(wizard, "Finish");
		UI.waitClosed(wizard);
		UI.settle();
	}

	/**
	 * Fails the test unless the active editor is a compare; callers compare the returned input by
	 * identity to tell a reopened compare from a new one.
	 */
	private static SolroTor_CompareEditorInput compare() {
		IEditorPart editor = UI.sync(() -> UI.page().getActiveEditor());
		assertTrue(editor.getEditorInput() instanceof SolroTor_CompareEditorInput);
		return (SolroTor_CompareEditorInput) editor.getEditorInput();
	}

	private static void closeCompare() {
		IEditorPart editor = UI.sync(() -> UI.page().getActiveEditor());
		// Closing is queued with async because it raises a modal check-in question; a sync call
		// would hang until that question was answered.
		UI.async(() -> UI.page().closeEditor(editor, false));
	}

	@Test
	public void aLocallyEditedFileIsMergedInTheCompareEditorAndCheckedInOnClose() throws Exception {
		editLocally(app);
		write(app, content(app) + "// edited locally\n");
		mergeIntoRepository(app, false);
		UI.settle();
		// The compare has a result while the file is still checked out, so nothing is checked in
		// until the editor closes.
		assertTrue(compare().getCompareResult() != null);
		assertTrue(checkedOut(app));
		closeCompare();
		UI.answer("Checkin/Unlock", "File App.java is checked out for edit", "Checkin");
		UI.answer("Checkin File", "File App.java successfully checked in", "OK");
		UI.settle();
		// Two versions: the seeded one plus the check-in made on closing the compare.
		assertEquals(2, SpectrumSCM_FileWrapper.getFileVersions(main, DIR, "App.java").size());
		assertTrue(SpectrumSCM_FileWrapper.getFilesOutForEdit(main).isEmpty());
		assertTrue(app.isReadOnly());
		assertFalse(checkedOut(app));
	}

	@Test
	public void aMergeWithNoDifferencesIsUnlockedAtOnce() throws Exception {
		editLocally(app);
		mergeIntoRepository(app, false);
		// Nothing was written, so the compare finds no differences, the check-out is released at
		// once and the version count stays at one.
		UI.answer("Compare", "There are no differences", "OK");
		UI.answer("Result", "The following files were successfully unlocked", "OK");
		UI.settle();
		assertTrue(SpectrumSCM_FileWrapper.getFilesOutForEdit(main).isEmpty());
		assertFalse(checkedOut(app));
		assertEquals(1, SpectrumSCM_FileWrapper.getFileVersions(main, DIR, "App.java").size());
	}

	@Test
	public void forceLoadChecksTheWorkspaceFileInWithoutACompare() throws Exception {
		editLocally(app);
		write(app, "class App {}\n");
		mergeIntoRepository(app, true);
		UI.answer("Result", "Checkin successful for com/example/App.java", "OK");
		UI.settle();
		assertEquals(2, SpectrumSCM_FileWrapper.getFileVersions(main, DIR, "App.java").size());
		assertTrue(SpectrumSCM_FileWrapper.getFilesOutForEdit(main).isEmpty());
		// No active editor proves force load checked in without opening a compare.
		assertTrue(UI.sync(() -> UI.page().getActiveEditor()) == null);
	}

	@Test
	public void aFileIsMergedWithTheOtherGenericThenCheckedIn() throws Exception {
		withGeneric(config, "Merge with Generic ...", "Merge with Generic");
		SolroTor_CompareEditorInput input = compare();
		assertTrue(input.getCompareResult() != null);
		assertTrue(checkedOut(config));
		// the user takes the other generic's side into the workspace file
		write(config, new String(input.getRightStream().readAllBytes()));
		closeCompare();
		UI.answer("Checkin/Unlock", "File Config.java is checked out for edit", "Checkin");
		UI.answer("Checkin File", "File Config.java successfully checked in", "OK");
		UI.settle();
		// Three versions: Config.java starts with two on main (the view shows it as "[2]") and
		// this check-in adds one.
		assertEquals(3, SpectrumSCM_FileWrapper.getFileVersions(main, DIR, "Config.java").size());
		assertFalse(checkedOut(config));
		assertTrue(config.isReadOnly());
	}

	@Test
	public void aRecommonedFileIsCommonAgain() throws Exception {
		withGeneric(config, "Recommon with Generic ...", "Recommon with Generic");
		assertTrue(compare().getCompareResult() != null);
		// The workspace text is taken while the compare is open; choosing "Use Left-hand file"
		// must leave exactly this text, as the last assertion checks.
		String merged = content(config);
		closeCompare();
		UI.answer("Recommon Files are still different", "do you want to resolve these differences", "Use Left-hand file");
		UI.answer("Recommon edit Checkin/Unlock", "File Config.java was checked out for the recommon operation", "Checkin");
		UI.settle();
		assertTrue(config.isReadOnly());
		assertFalse(checkedOut(config));
		assertTrue(SpectrumSCM_FileWrapper.getFilesOutForEdit(main).isEmpty());
		assertTrue(SpectrumSCM_FileWrapper.getFilesOutForEdit(release).isEmpty());
		SolroTor_RemoteFile row = (SolroTor_RemoteFile) UI.selectRow(view, "alice@localhost:7777 (webapp->main)", "src", "com", "example", "Config.java");
		// The label ends "[COMMON] " once the recommon has taken effect, where before it ended
		// "[UNCOMMON] ".
		assertTrue(row.getLabel(), row.getLabel().endsWith("[COMMON] "));
		assertEquals(merged, content(config));
	}

	@Test
	public void unlockingARecommonEndsBothCheckOuts() throws Exception {
		withGeneric(config, "Recommon with Generic ...", "Recommon with Generic");
		SolroTor_CompareEditorInput input = compare();
		closeCompare();
		// "Resolve differences" reopens the same compare, with both sides; closing it asks again.
		UI.answer("Recommon Files are still different", "do you want to resolve these differences", "Resolve differences");
		UI.settle();
		// The same input object shows the compare was reopened, not created anew.
		assertTrue(compare() == input && UI.text(UI.page().getWorkbenchWindow().getShell()).contains("Config.java"));
		closeCompare();
		// Unlock ends the check-outs on both generics without a check-in.
		UI.answer("Recommon Files are still different", "do you want to resolve these differences", "Unlock");
		UI.answer("Result", "The following files were successfully unlocked", "OK");
		UI.settle();
		assertTrue(SpectrumSCM_FileWrapper.getFilesOutForEdit(main).isEmpty());
		assertTrue(SpectrumSCM_FileWrapper.getFilesOutForEdit(release).isEmpty());
		assertFalse(checkedOut(config));
	}

	@Test
	public void aFileCommonWithEveryGenericHasNoneToMergeWith() throws Exception {
		// App.java is common with every generic, so the action ends in a message before any wizard
		// or check-out.
		UI.teamMenu(app, "Merge with Generic ...");
		UI.answer("No appropriate generics found", "No generics were found with which to merge/recommon this file", "OK");
		assertFalse(checkedOut(app));
	}
}
