/*
 * Tests the Team menu's batch dialogs (checked-out, outgoing, incoming and out-of-sync lists) and
 * the Workspace Synchronizer by driving the Eclipse UI the way a user would. Each test then checks
 * the outcome in the workspace and also directly in the repository through the wrapper API as
 * alice, so a dialog's text alone never passes a test. setUp gives every test the same start: a
 * reset fixture, alice's server reference, the server view, and the repository's src folder
 * extracted as project src with handles to three of its files. The helpers open a dialog from the
 * Team menu, press a button, wait for the dialog to close, and only then answer the result dialog
 * that follows.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareEditorInput;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;

/**
 * The batch jobs on a shared project or folder (the repository's src folder extracted as
 * the project "src", alice logged in) and the Workspace Synchronizer.
 */
public class BatchTest {
	/**
	 * Menu label of the synchronizer; it must match the Team menu text exactly, because
	 * UI.teamMenu is given the label.
	 */
	private static final String SYNC = "Synchronize with Repository ...";
	private IViewPart view;
	private IProject src;
	private IFile app;
	private IFile config;
	private IFile strings;
	/**
	 * Server vector for alice on generic main, which is the generic shown in the server view's
	 * row; the tests use it to read and change the repository without going through the UI.
	 */
	private final Vector alice = Fixture.vector("alice", "main");

	@Before
	public void setUp() throws Exception {
		// Each test starts from a reset; tearDown resets again so that state left by a failing
		// test does not reach the next one.
		Fixture.reset();
		Fixture.reference("alice", "alice1");
		view = UI.showView(SolroTor_ServerView.SERVER_VIEW_ID);
		// The three handles below assume the extraction placed these files under com/example; a
		// handle can be made whether or not its file exists.
		src = WorkspaceTest.extractSrcAsProject(view);
		app = src.getFile("com/example/App.java");
		config = src.getFile("com/example/Config.java");
		strings = src.getFile("com/example/util/Strings.java");
	}

	@After
	public void tearDown() throws Exception {
		Fixture.reset();
	}

	/**
	 * A file someone added to the repository under CR 1 (not in the workspace).
	 */
	private void addInRepository(String name, String text) throws Exception {
		// addFile takes its content from a local file path, so the text is first written to a
		// temporary file.
		File content = Files.createTempFile("added", ".java").toFile();
		Files.write(content.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// Added under CR 1 into repository directory src/com/example, so it shows up in project
		// src as com/example/name, present in the repository but absent from the workspace.
		SpectrumSCM_FileWrapper.addFile(alice, "src/com/example", name, "1", null, content.getPath());
	}

	/**
	 * A new workspace file, not in the repository.
	 */
	private IFile newFile(String name, String text) throws Exception {
		IFile file = src.getFile("com/example/" + name);
		// The file is created writable and has no repository counterpart, which is what the
		// outgoing list and the synchronizer's Add Source rows look for.
		file.create(new java.io.ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	/**
	 * Changes a read-only file on disk without checking it out.
	 */
	private static void changeOnDisk(IFile file, String text) throws Exception {
		File local = file.getLocation().toFile();
		// Extracted files are read-only, so the write would fail without first making the file
		// writable.
		local.setWritable(true);
		Files.write(local.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// The refresh makes the workspace resource match the disk before the next dialog scans it.
		file.refreshLocal(IResource.DEPTH_ZERO, null);
	}

	private boolean inRepository(String name) throws Exception {
		// Asks the repository itself rather than the workspace, so it confirms what an add, delete
		// or rename really did.
		return SpectrumSCM_FileWrapper.fileExists(alice, "src/com/example", name);
	}

	/**
	 * Chooses a Team menu entry and waits for the dialog it opens.
	 */
	private static Shell open(IResource resource, String menu, String title) {
		UI.teamMenu(resource, menu);
		// Blocks until a shell with this title appears, so the caller gets the dialog that the
		// menu entry opened.
		return UI.waitShell(title);
	}

	/**
	 * Presses a button and answers the result dialog that follows; returns its text.
	 */
	private static String press(Shell shell, String button, String resultTitle, String expected) {
		UI.click(shell, button);
		// The result dialog is answered only after the list has closed; answering earlier could
		// match the wrong shell.
		UI.waitClosed(shell);
		return UI.answer(resultTitle, expected, "OK");
	}

	private static void closeByFrame(Shell shell) {
		// Closing a shell must happen on the UI thread; this stands in for closing the dialog by
		// its window frame rather than by a button.
		UI.syncRun(() -> shell.close());
		UI.waitClosed(shell);
		UI.settle();
	}

	@Test
	public void checkInAllAndUnlockAllTheCheckedOutFilesUntilNoneIsLeft() throws Exception {
		EditCycleTest.checkout(app);
		EditCycleTest.checkout(config);
		// Both files are checked out but only App.java is changed, so the two later take different
		// paths: check-in and unlock.
		EditCycleTest.write(app, EditCycleTest.content(app) + "// changed\n");

		// Closing the list by its frame neither checks in nor unlocks.
		Shell list = open(src, "Show All Checked-Out Files ...", "Checked-out Files");
		// Rows are project-relative paths, one per line, with App.java listed before Config.java.
		assertTrue(UI.text(list).contains("\ncom/example/App.java\ncom/example/Config.java\n"));
		closeByFrame(list);
		assertTrue(EditCycleTest.checkedOut(app) && EditCycleTest.checkedOut(config));

		list = open(src, "Show All Checked-Out Files ...", "Checked-out Files");
		// Unchecking Config.java leaves App.java as the only row the check-in acts on.
		UI.check(list, "com/example/Config.java", false);
		press(list, "Check In", "Result", "The following files were successfully checked in: \ncom/example/App.java");
		// Two versions means the original plus this check-in.
		assertEquals(2, SpectrumSCM_FileWrapper.getFileVersions(alice, "src/com/example", "App.java").size());
		assertFalse(EditCycleTest.checkedOut(app));
		// A checked-in file goes back to read-only, as after an extract.
		assertTrue(app.isReadOnly());

		list = open(src, "Show All Checked-Out Files ...", "Checked-out Files");
		assertFalse(UI.text(list).contains("App.java"));
		// Nothing is unchecked, so Unlock applies to every remaining row, which here is only
		// Config.java.
		press(list, "Unlock", "Result", "The following files were successfully unlocked: \ncom/example/Config.java");
		assertFalse(EditCycleTest.checkedOut(config));
		assertTrue(config.isReadOnly());
		// An empty list of alice's check-outs shows that both check-outs ended in the repository,
		// not just in the workspace.
		assertTrue(SpectrumSCM_FileWrapper.getFilesOutForEdit(alice).isEmpty());

		// With nothing checked out, the entry shows a result message instead of the list, so open
		// is not used here.
		UI.teamMenu(src, "Show All Checked-Out Files ...");
		UI.answer("Result", "Project src does not have any checked-out files under it", "OK");

		// With the REMOVE preference each unlocked file is deleted (locally only).
		EditCycleTest.unlockPreference("REMOVE");
		EditCycleTest.checkout(app);
		EditCycleTest.checkout(config);
		list = open(src, "Show All Checked-Out Files ...", "Checked-out Files");
		UI.click(list, "Unlock");
		UI.waitClosed(list);
		// One Delete Resource prompt comes up for each unlocked file, so two files need two
		// answers.
		for (int i = 0; i < 2; i++) {
			UI.answer("Delete Resource", "Do you want to delete it from the repository as well?", "Delete Locally Only");
		}
		UI.answer("Result", "The following files were successfully unlocked: \ncom/example/App.java\ncom/example/Config.java", "OK");
		assertFalse(app.exists() || config.exists());
		assertTrue(SpectrumSCM_FileWrapper.getFilesOutForEdit(alice).isEmpty());

		// A check-in the repository refuses (the check-out was ended elsewhere) leaves the file checked out.
		EditCycleTest.checkout(strings);
		// Ends the check-out in the repository behind the workspace's back, so the workspace still
		// treats the file as checked out.
		SpectrumSCM_FileWrapper.unlockFile(alice, "src/com/example/util", "Strings.java");
		list = open(src, "Show All Checked-Out Files ...", "Checked-out Files");
		press(list, "Check In", "Result", "Error Checking in com/example/util/Strings.java");
		// After a refused check-in the file stays checked out and writable, so the local edits can
		// still be changed.
		assertTrue(EditCycleTest.checkedOut(strings));
		assertFalse(strings.isReadOnly());
	}

	@Test
	public void aConcurrentCheckOutThatNeedsMergingIsLeftForIndividualCheckIn() throws Exception {
		UI.selectRow(view, "alice@localhost:7777 (webapp->main)", "docs");
		UI.menu(view, "Extract As Project");
		// The docs folder holds two files and becomes a project of its own, named docs.
		UI.answer("Result", "2 files were successfully extracted", "OK");
		UI.settle();
		IFile notes = src.getWorkspace().getRoot().getProject("docs").getFile("notes.txt");
		EditCycleTest.checkout(notes);
		// bob checks the same file out and in meanwhile
		SpectrumSCM_AuthManager.login("bob@localhost:7777", "bob1");
		Vector bob = Fixture.vector("bob", "main");
		// The CR that bob's own check-out and check-in use.
		String bobsCR = SpectrumSCM_CRWrapper.createCR(alice, "For bob", "", new HashMap(), "bob", true);
		File bobsCopy = new File(Files.createTempDirectory("bob").toFile(), "notes.txt");
		// bob checks out version 1 while alice already has it out, which makes this a concurrent
		// check-out.
		SpectrumSCM_FileWrapper.checkoutFile(bob, "docs", "notes.txt", bobsCR, 1, bobsCopy.getPath());
		Files.write(bobsCopy.toPath(), "bob's line\n".getBytes());
		// bob's check-in creates version 2, so alice's copy, based on version 1, now needs a
		// merge.
		SpectrumSCM_FileWrapper.checkinFile(bob, "docs", "notes.txt", bobsCopy.getPath(), false);
		EditCycleTest.write(notes, "alice's line\n");

		Shell list = open(notes.getProject(), "Show All Checked-Out Files ...", "Checked-out Files");
		// The batch check-in refuses files that need merging and names them for an individual
		// check-in.
		press(list, "Check In", "Result", "require merging.\nPlease check them in individually:\nnotes.txt");
		assertTrue(EditCycleTest.checkedOut(notes));
		assertFalse(notes.isReadOnly());
		// Still two versions: alice's change was not checked in.
		assertEquals(2, SpectrumSCM_FileWrapper.getFileVersions(alice, "docs", "notes.txt").size());
	}

	@Test
	public void outgoingFilesAreAddedUnderACr() throws Exception {
		IFile added = newFile("Added.java", "class Added {}\n");
		Shell list = open(src, "Show Outgoing Files ...", "Outgoing Files");
		// The project's own .project and .settings are not in the repository either.
		assertTrue(UI.text(list).contains(".project\n") && UI.text(list).contains("com/example/Added.java\n"));
		// App.java exists in the repository, so it is not outgoing.
		assertFalse(UI.text(list).contains("App.java"));
		UI.click(list, "Deselect All");
		UI.click(list, "Add");
		// Adding with every row deselected gives this error instead of starting the wizard.
		UI.answer("Error", "No files selected", "OK");

		list = open(src, "Show Outgoing Files ...", "Outgoing Files");
		// After unchecking the rows matched by ".", only Added.java is left to add, as the result
		// text confirms.
		UI.check(list, ".", false);
		UI.click(list, "Add");
		Shell wizard = UI.waitShell("Add Source");
		// Picks CR 1 in the wizard as the CR the add is made under.
		UI.choose(wizard, "1");
		UI.click(wizard, "Finish");
		UI.answer("Result", "The following files were added successfully:\ncom/example/Added.java", "OK");
		assertTrue(inRepository("Added.java"));
		// An added file becomes read-only, as after a check-in.
		assertTrue(added.isReadOnly());

		UI.teamMenu(src.getFolder("com"), "Show Outgoing Files ...");
		// Added.java lies under com and is now in the repository, so nothing under com is
		// outgoing; with no rows, a message appears instead of the list.
		UI.answer("Result", "Folder com does not have any outgoing files", "OK");
	}

	@Test
	public void incomingFilesAreExtractedIntoTheProject() throws Exception {
		addInRepository("Extra.java", "class Extra {}\n");
		Shell list = open(src, "Show Incoming Files ...", "Incoming Files");
		assertTrue(UI.text(list).startsWith("Files in the repository but not in project src"));
		// Rows read path | version | type; the new file is at version 1 with type ASCII.
		assertTrue(UI.text(list).contains("com/example/Extra.java | 1 | ASCII\n"));
		assertFalse(UI.text(list).contains("App.java"));
		press(list, "Extract", "Result", "The following files were extracted successfully:\ncom/example/Extra.java");
		IFile extra = src.getFile("com/example/Extra.java");
		// An extracted file arrives read-only, with the repository's content.
		assertTrue(extra.exists() && extra.isReadOnly());
		assertEquals("class Extra {}\n", EditCycleTest.content(extra));

		UI.teamMenu(src.getFolder("com/example"), "Show Incoming Files ...");
		// With no rows left, this entry shows a dialog titled Nothing to extract, a different
		// title from the other lists' messages.
		UI.answer("Nothing to extract", "There are no incoming files for the selected resource", "OK");
	}

	@Test
	public void outOfSyncFilesAreOverwrittenWithTheRepositoryVersion() throws Exception {
		// Keeps the repository content to compare against after the overwrite.
		String head = EditCycleTest.content(strings);
		changeOnDisk(strings, "edited without a check-out\n");

		// Closing the list by its frame neither overwrites nor compares.
		Shell list = open(src, "Show Out-of-Sync Files ...", "Synchronize Files");
		assertTrue(UI.text(list).contains("com/example/util/Strings.java | 1 | ASCII\n"));
		assertFalse(UI.text(list).contains("App.java"));
		closeByFrame(list);
		assertEquals("edited without a check-out\n", EditCycleTest.content(strings));
		// No editor is open, so closing the list did not start a compare either.
		assertEquals(null, UI.sync(() -> UI.page().getActiveEditor()));

		list = open(src, "Show Out-of-Sync Files ...", "Synchronize Files");
		press(list, "Extract", "Result", "The following files were extracted successfully:\ncom/example/util/Strings.java");
		// Extract replaced the local edit with the repository's head content.
		assertEquals(head, EditCycleTest.content(strings));
		assertTrue(strings.isReadOnly());

		UI.teamMenu(src, "Show Out-of-Sync Files ...");
		UI.answer("Synchronize Files", "There are no out of sync files under the selected resource", "OK");
	}

	@Test
	public void synchronizerListsTheFourKindsAndActsOnTheChosenRows() throws Exception {
		// Checked before any change is made, so the folder has no differences.
		UI.teamMenu(src.getFolder("com/example/util"), SYNC);
		UI.answer("Workspace Synchronization", "Folder util does not have any differences under it", "OK");

		// Sets up one row of each kind: Check-in for checked-out files, Add Source for a
		// workspace-only file, Extract for a repository-only file, and Merge for a file changed
		// without a check-out.
		EditCycleTest.checkout(app);
		EditCycleTest.checkout(config);
		EditCycleTest.write(app, EditCycleTest.content(app) + "// changed\n");
		newFile("Added.java", "class Added {}\n");
		addInRepository("Extra.java", "class Extra {}\n");
		changeOnDisk(strings, "edited without a check-out\n");
		Shell sync = open(src, SYNC, "Synchronize Files");
		String rows = UI.text(sync);
		// The labels are padded with spaces, and the test matches the padded text exactly.
		for (String row : new String[] { " Extract        - com/example/Extra.java", " Add Source - com/example/Added.java",
				" Check-in     - com/example/App.java", " Check-in     - com/example/Config.java", " Merge        - com/example/util/Strings.java" }) {
			assertTrue(rows, rows.contains(row + "\n"));
		}
		UI.choose(sync, " Check-in");
		// Which buttons are enabled depends on the kind of the chosen row; check-in rows allow
		// Check In, Unlock and Compare but not Extract or Merge.
		assertTrue(UI.enabled(sync, "Check In") && UI.enabled(sync, "Unlock") && UI.enabled(sync, "Compare"));
		assertFalse(UI.enabled(sync, "Extract") || UI.enabled(sync, "Merge"));
		UI.choose(sync, " Merge");
		assertTrue(UI.enabled(sync, "Extract") && UI.enabled(sync, "Compare") && UI.enabled(sync, "Merge") && UI.enabled(sync, "Force Load"));
		UI.choose(sync, " Extract        - com/example/Extra.java");
		press(sync, "Extract", "SolroTor WorkSync Result", "com/example/Extra.java successfully extracted.");
		assertTrue(src.getFile("com/example/Extra.java").isReadOnly());

		// The rows left come back after a rescan; a compare offers a rerun when its own editor closes.
		sync = UI.waitShell("Synchronize Files");
		assertFalse(UI.text(sync).contains("Extra.java"));
		UI.choose(sync, " Check-in     - com/example/App.java");
		press(sync, "Compare", "SolroTor WorkSync Result", "com/example/App.java, launched comparison viewer.");
		IEditorPart compare = UI.sync(() -> UI.page().getActiveEditor());
		// Opening and closing an unrelated editor must not bring up the rerun prompt; only closing
		// the compare editor does.
		IEditorPart other = UI.sync(() -> IDE.openEditor(UI.page(), config));
		UI.async(() -> UI.page().closeEditor(other, false));
		UI.settle();
		UI.async(() -> UI.page().closeEditor(compare, false));
		// Yes reruns the synchronizer, whose list then reopens.
		UI.answer("Refresh Work-Sync ?", "do you want to refresh/re-run the synchronizer", "Yes");
		press(UI.waitShell("Synchronize Files"), "Check In", "SolroTor WorkSync Result", "com/example/App.java successfully checked in to the repository.");
		assertEquals(2, SpectrumSCM_FileWrapper.getFileVersions(alice, "src/com/example", "App.java").size());
		sync = UI.waitShell("Synchronize Files");
		UI.choose(sync, " Check-in     - com/example/Config.java");
		press(sync, "Unlock", "SolroTor WorkSync Result", "com/example/Config.java successfully unlocked.");
		assertFalse(EditCycleTest.checkedOut(app) || EditCycleTest.checkedOut(config));
		assertTrue(SpectrumSCM_FileWrapper.getFilesOutForEdit(alice).isEmpty());
		sync = UI.waitShell("Synchronize Files");
		rows = UI.text(sync);
		assertTrue(rows, rows.contains("com/example/Added.java") && rows.contains("com/example/util/Strings.java"));
		// Only the Add Source and Merge rows are left once App.java is checked in and Config.java
		// unlocked.
		assertFalse(rows, rows.contains("App.java") || rows.contains("Config.java"));
		// A merge from this list (still the rerun's) opens a compare whose close asks Checkin/Unlock.
		UI.choose(sync, " Merge");
		UI.click(sync, "Merge");
		Shell wizard = UI.waitShell("Merge");
		// Picks CR 1 in the merge wizard.
		UI.choose(wizard, "1");
		press(wizard, "Finish", "SolroTor WorkSync Result", "com/example/util/Strings.java, merge window successfully initiated.");
		UI.settle();
		// The merge opens the plug-in's compare editor input in the active editor.
		assertTrue(UI.sync(() -> UI.page().getActiveEditor().getEditorInput()) instanceof SolroTor_CompareEditorInput);
		IEditorPart merge = UI.sync(() -> UI.page().getActiveEditor());
		UI.async(() -> UI.page().closeEditor(merge, false));
		// Closing the merge editor asks whether to check in or unlock the file that the merge
		// checked out.
		UI.answer("Checkin/Unlock", "File Strings.java is checked out for edit", "Unlock");
		UI.answer("Result", "The following files were successfully unlocked", "OK");
		UI.answer("Refresh Work-Sync ?", "do you want to refresh/re-run the synchronizer", "No");
		// Choosing Unlock left alice with no check-outs in the repository.
		assertTrue(SpectrumSCM_FileWrapper.getFilesOutForEdit(alice).isEmpty());
	}

	@Test
	public void deleteSourceRemovesARepositoryOnlyFile() throws Exception {
		addInRepository("Extra.java", "class Extra {}\n");
		Shell sync = open(src, SYNC, "Synchronize Files");
		UI.choose(sync, " Extract");
		// Delete Source works on a repository-only file, the kind of file an Extract row shows.
		UI.click(sync, "Delete Source");
		Shell delete = UI.waitShell("Delete from Repository");
		UI.choose(delete, "1");
		// This message gives the repository path, starting with src/, while the other results give
		// project-relative paths.
		press(delete, "Delete", "SolroTor WorkSync Result", "src/com/example/Extra.java successfully deleted from the repository.");
		assertFalse(inRepository("Extra.java"));
		// The file was never extracted, so deleting it from the repository leaves the workspace
		// without it as well.
		assertFalse(src.getFile("com/example/Extra.java").exists());
	}

	@Test
	public void renameFromLinksANewFileToTheRepositoryFileItWasRenamedFrom() throws Exception {
		addInRepository("Extra.java", "class Extra {}\n");
		// Same content as Extra.java, as if Extra.java had been renamed locally.
		newFile("Renamed.java", "class Extra {}\n");
		Shell sync = open(src, SYNC, "Synchronize Files");
		UI.choose(sync, " Add Source - com/example/Renamed.java");
		UI.click(sync, "Rename from ...");
		Shell move = UI.waitShell("Rename/Move in Repository");
		UI.choose(move, "1");
		press(move, "Move/Rename", "SolroTor WorkSync Result", "com/example/Extra.java successfully moved and/or renamed in the repository.");
		// Renamed.java now matches its repository file: neither is listed again.
		sync = UI.waitShell("Synchronize Files");
		// Once linked, Renamed.java matches its repository file, so neither Extra.java nor
		// Renamed.java is listed anymore.
		assertFalse(UI.text(sync).contains("Extra.java") || UI.text(sync).contains("Renamed.java"));
		UI.click(sync, "Cancel");
		UI.waitClosed(sync);
		assertFalse(inRepository("Extra.java"));
		// The repository now holds the file under its new name only.
		assertTrue(inRepository("Renamed.java"));
	}

	@Test
	public void excludedAndNotIncludedFilesAreLeftOut() throws Exception {
		addInRepository("Extra.java", "class Extra {}\n");
		newFile("Added.java", "class Added {}\n");
		Shell sync = open(src, SYNC, "Synchronize Files");
		UI.choose(sync, " Add Source - com/example/Added.java");
		UI.click(sync, "Include/Exclude");
		Shell filters = UI.waitShell("Include/Exclude Files");
		// Moves the checked row into the exclude list.
		UI.click(filters, "Exclude Checked");
		UI.click(filters, "Save");
		UI.waitClosed(filters);
		sync = UI.waitShell("Synchronize Files");
		String rows = UI.text(sync);
		// Excluded files are not listed; the list only reports how many files were ignored.
		assertTrue(rows, rows.contains("\n1 files ignored\n") && rows.contains("com/example/Extra.java") && !rows.contains("Added.java"));
		// Excludes are kept as a persistent property of the project, holding the project-relative
		// path.
		assertEquals("com/example/Added.java", src.getPersistentProperty(SolroTor_Constants.EXCLUDE_FILES_QUALIFIED_NAME));
		// The rescan after an operation counts the ignored files afresh.
		UI.choose(sync, " Extract");
		press(sync, "Extract", "SolroTor WorkSync Result", "com/example/Extra.java successfully extracted.");
		sync = UI.waitShell("Synchronize Files");
		// The ignored count comes from the fresh scan, not from the one before the extract.
		assertTrue(UI.text(sync), UI.text(sync).contains("\n1 files ignored\n"));

		// An include pattern that matches nothing leaves nothing to show: the filters come back.
		UI.click(sync, "Include/Exclude");
		filters = UI.waitShell("Include/Exclude Files");
		// Types an include pattern into text field 1; [.] matches a literal dot, and no file has
		// this name.
		UI.type(filters, 1, "*Nothing[.]java");
		UI.click(filters, "Save");
		UI.waitClosed(filters);
		// Both lists are there when it comes back.
		String again = UI.answer("Include/Exclude Files", "No differences found in project src with current filter settings.\n11 files have been ignored.", "Cancel");
		// The reopened dialog still holds both the earlier exclude and the new include pattern.
		assertTrue(again, again.contains("com/example/Added.java\n") && again.contains("*Nothing[.]java\n"));
		UI.settle();
	}

	@Test
	public void aUserWithoutDeleteOrMovePermissionIsRefused() throws Exception {
		// bob may extract here, but neither delete nor move.
		File users = new File(System.getProperty("scm.repository"), "users.txt");
		// Permissions are read from users.txt in the repository directory given by the
		// scm.repository property; bob's entry gains extract only.
		Files.write(users.toPath(), new String(Files.readAllBytes(users.toPath())).replace("bob:bob1:selfAssign", "bob:bob1:selfAssign,extract").getBytes());
		// Points project src at bob's server reference, so the synchronizer acts as bob from now
		// on.
		src.setPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME, Fixture.reference("bob", "bob1"));
		addInRepository("Extra.java", "class Extra {}\n");
		newFile("Renamed.java", "class Extra {}\n");

		Shell sync = open(src, SYNC, "Synchronize Files");
		UI.choose(sync, " Extract");
		UI.click(sync, "Delete Source");
		// Delete Source checks the delete permission before it opens its dialog.
		UI.answer("Permissions not Valid!", "You currently do not have permissions to delete resources from the repository.", "OK");
		// After the refusal the synchronizer list comes back, and the test continues in it.
		sync = UI.waitShell("Synchronize Files");
		UI.choose(sync, " Add Source - com/example/Renamed.java");
		UI.click(sync, "Rename from ...");
		// Rename from checks the move/rename permission in the same way.
		UI.answer("Permissions not Valid!", "You currently do not have permissions to move and/or rename resources", "OK");
		sync = UI.waitShell("Synchronize Files");
		UI.click(sync, "Cancel");
		UI.waitClosed(sync);
		assertTrue(inRepository("Extra.java"));
		// Neither refusal changed the repository.
		assertFalse(inRepository("Renamed.java"));
	}
}
