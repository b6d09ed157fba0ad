/*
 * Checks the plugin's team hook when workspace resources in a shared project are deleted or moved,
 * using Eclipse's own IResource.delete and move. These calls run asynchronously on the UI thread
 * so the test thread can answer the dialogs the hook raises, then compare the workspace with the
 * Repository view's rows. A delete can go to the repository, stay local, be cancelled or be
 * refused. A rename keeps a file's check-out CR. After a refactoring's validateEdit check-out, a
 * rename also checks the refactored files in and clears the core plugin's refactoring state.
 * moveFailure carries a refused move's CoreException from the UI thread back to the test.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.refactoring.RenameSupport;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Deletes and moves (also after a refactoring's check-out) in a shared project, through Eclipse's
 * own IResource.delete/move and the team hook they call.
 */
public class HooksTest {
	private static final String ALICE = "alice@localhost:7777 (webapp->main)";
	private IViewPart view;
	private IProject src;
	/**
	 * Written inside the UI-thread runnable in move and read by the test thread, hence volatile.
	 */
	private volatile CoreException moveFailure;

	@Before
	public void setUp() throws Exception {
		Fixture.reset();
		Fixture.reference("alice", "alice1");
		view = UI.showView(SolroTor_ServerView.SERVER_VIEW_ID);
		src = WorkspaceTest.extractSrcAsProject(view);
	}

	@After
	public void tearDown() throws Exception {
		Fixture.reset();
	}

	/**
	 * The Repository view's rows below src/com/example, as it shows them.
	 */
	private List<String> repositoryRows(String... below) {
		// Puts the fixed path ALICE/src/com/example in front of the given segments, so
		// repositoryRows("util") lists the children of the util folder.
		String[] path = new String[4 + below.length];
		System.arraycopy(new String[] { ALICE, "src", "com", "example" }, 0, path, 0, 4);
		System.arraycopy(below, 0, path, 4, below.length);
		return UI.rowLabels(view, path);
	}

	/**
	 * The same after a refresh of the view, as a user does to see that nothing changed.
	 */
	private List<String> refreshedRepositoryRows() {
		UI.syncRun(() -> UI.viewer(view).refresh());
		return repositoryRows();
	}

	private static boolean shows(List<String> rows, String name) {
		// Matches by prefix because row labels carry a version after the file name.
		return rows.stream().anyMatch(r -> r.startsWith(name));
	}

	private void delete(IResource resource) {
		UI.async(() -> {
			try {
				// force=false, run asynchronously so the test thread can answer the delete dialog
				// raised on the UI thread.
				resource.delete(false, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Moves the resource as a rename does; a refusal is kept in moveFailure.
	 */
	private void move(IResource resource, String name) {
		UI.async(() -> {
			try {
				// The target is a sibling in the same folder, so the move is a rename. Only
				// CoreException is caught; any other exception surfaces on the UI thread.
				resource.move(resource.getParent().getFullPath().append(name), false, null);
			} catch (CoreException e) {
				moveFailure = e;
			}
		});
	}

	/**
	 * Asks to edit the files off the UI thread, as a refactoring does; returns the thread.
	 */
	private Thread refactoringEdits(IFile... files) {
		Shell shell = UI.sync(() -> UI.page().getWorkbenchWindow().getShell());
		// validateEdit blocks on this thread while the test answers its dialogs; the shell is
		// fetched on the UI thread first. Callers join with a 30-second timeout.
		Thread refactoring = new Thread(() -> ResourcesPlugin.getWorkspace().validateEdit(files, shell));
		refactoring.start();
		return refactoring;
	}

	private void checkOut(IFile file) {
		UI.teamMenu(file, "Check Out File ...");
		Shell wizard = UI.waitShell("Check Out");
		UI.choose(wizard, "1");
		UI.click(wizard, "Finish");
		UI.waitClosed(wizard);
		UI.answer("Result", "Number of files checked out: 1", "OK");
		UI.settle();
	}

	@Test
	public void deletedFileIsDeletedInTheRepositoryToo() {
		delete(src.getFile("com/example/App.java"));
		Shell dialog = UI.waitShell("Delete Resource");
		// Picks CR 1 for the repository delete.
		UI.choose(dialog, "1");
		UI.click(dialog, "Delete in Repository");
		UI.waitClosed(dialog);
		UI.settle();
		assertFalse(src.getFile("com/example/App.java").exists());
		List<String> rows = repositoryRows();
		assertFalse(rows.toString(), shows(rows, "App.java"));
	}

	@Test
	public void deleteLocallyOnlyLeavesTheRepository() {
		delete(src.getFile("com/example/App.java"));
		UI.answer("Delete Resource", "Do you want to delete it from the repository as well?", "Delete Locally Only");
		UI.settle();
		assertFalse(src.getFile("com/example/App.java").exists());
		// The refresh reads the repository again, and the file is still listed there.
		assertTrue(shows(refreshedRepositoryRows(), "App.java"));
	}

	@Test
	public void cancelledOrRefusedDeleteLeavesTheFile() {
		IFile app = src.getFile("com/example/App.java");
		delete(app);
		UI.answer("Delete Resource", "Do you want to delete it from the repository as well?", "Cancel");
		UI.settle();
		assertTrue(app.exists());

		// The repository refuses to delete a file that is out for edit.
		checkOut(app);
		delete(app);
		Shell dialog = UI.waitShell("Delete Resource");
		UI.choose(dialog, "1");
		UI.click(dialog, "Delete in Repository");
		UI.waitClosed(dialog);
		UI.settle();
		// The refused repository delete keeps the local file as well.
		assertTrue(app.exists());
		assertTrue(shows(refreshedRepositoryRows(), "App.java"));
	}

	@Test
	public void derivedFileIsDeletedWithoutAsking() throws Exception {
		IFile built = src.getFile("com/example/App.class");
		built.create(new java.io.ByteArrayInputStream(new byte[] { 1 }), true, null);
		built.setDerived(true, null);
		// No dialog is answered here, so the delete of a derived file must finish without asking.
		delete(built);
		UI.settle();
		assertFalse(built.exists());
	}

	@Test
	public void deletedFolderIsDeletedInTheRepositoryToo() {
		delete(src.getFolder("com/example/util"));
		Shell dialog = UI.waitShell("Delete Resource");
		UI.choose(dialog, "1");
		UI.click(dialog, "Delete in Repository");
		UI.waitClosed(dialog);
		UI.settle();
		assertFalse(src.getFolder("com/example/util").exists());
		List<String> rows = repositoryRows();
		assertFalse(rows.toString(), shows(rows, "util"));
		assertTrue(shows(rows, "App.java"));
	}

	@Test
	public void deleteWithoutThePermissionIsLocalOnly() throws Exception {
		// bob's reference has no right to delete in the repository, and the new web project is
		// shared to it by the "bob@" choice.
		Fixture.reference("bob", "bob1");
		IProject web = ResourcesPlugin.getWorkspace().getRoot().getProject("web");
		web.create(null);
		web.open(null);
		UI.teamMenu(web, "Share Project...");
		Shell share = UI.waitShell("Share Project");
		UI.choose(share, "bob@");
		UI.click(share, "Finish");
		UI.waitClosed(share);
		IFile notes = web.getFile("notes.txt");
		notes.create(new java.io.ByteArrayInputStream("x".getBytes()), true, null);

		delete(notes);
		UI.answer("Permissions not Valid!", "You currently do not have permissions to delete resources from the repository.", "OK");
		UI.settle();
		// After the permission message, the file is still deleted locally.
		assertFalse(notes.exists());
	}

	@Test
	public void renamedCheckedOutFileIsRenamedInTheRepositoryAndStaysCheckedOut() throws Exception {
		IFile app = src.getFile("com/example/App.java");
		checkOut(app);
		move(app, "Main.java");
		UI.answer("Result", "App.java", "OK");
		UI.settle();
		IFile main = src.getFile("com/example/Main.java");
		assertFalse(app.exists());
		assertTrue(main.exists() && !main.isReadOnly());
		assertEquals(SolroTor_Constants.CHECKED_OUT_TAG, main.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		// The checked-out CR is looked up by reference name and file, and the renamed file still
		// maps to CR 1.
		assertEquals("1", SolroTor_FileRelated.getCheckoutCR(ALICE, main));
		List<String> rows = repositoryRows();
		assertTrue(rows.toString(), shows(rows, "Main.java") && !shows(rows, "App.java"));
	}

	@Test
	public void moveWhileLoggedOutAndDecliningTheLoginIsLocalOnly() throws Exception {
		SpectrumSCM_AuthManager.logoff("alice@localhost:7777");
		move(src.getFile("com/example/App.java"), "Main.java");
		// alice is logged off, and declining the login still lets the local rename happen.
		UI.answer("Login", "To Rename the file in the Repository you would need to login.", "No");
		UI.settle();
		assertTrue(src.getFile("com/example/Main.java").exists());
		SpectrumSCM_AuthManager.login("alice@localhost:7777", "alice1");
		List<String> rows = refreshedRepositoryRows();
		// After logging back in, the repository still has the old name.
		assertTrue(rows.toString(), shows(rows, "App.java") && !shows(rows, "Main.java"));
	}

	@Test
	public void renameDuringARefactoringChecksInTheRefactoredFilesAndClearsTheState() throws Exception {
		IFile app = src.getFile("com/example/App.java");
		IFile config = src.getFile("com/example/Config.java");
		Thread refactoring = refactoringEdits(app, config);
		// The two-file prompt uses the plural title; choosing Check-Out checks both files out
		// under CR 1.
		UI.answer("Confirm to refactor files", "Refactor/Move/Rename operation is requesting to edit", "Check-Out");
		Shell wizard = UI.waitShell("Check Out");
		UI.choose(wizard, "1");
		UI.click(wizard, "Finish");
		UI.waitClosed(wizard);
		UI.answer("Result", "Number of files checked out: 2", "OK");
		refactoring.join(30000);
		SolroTor_CorePlugin core = SolroTor_CorePlugin.getCorePlugin();
		// The successful check-out for the refactoring leaves the core plugin in refactoring mode.
		assertTrue(core.isRefactorCall());

		move(config, "Settings.java");
		// Renaming during the refactoring checks in the refactored files, so the Result names
		// App.java even though only Config.java was moved.
		String checkin = UI.answer("Result", "App.java", "OK");
		assertFalse(checkin, checkin.contains("Error"));
		UI.settle();
		IFile settings = src.getFile("com/example/Settings.java");
		assertTrue(settings.exists());
		assertEquals("1", SolroTor_FileRelated.getCheckoutCR(ALICE, settings));
		assertTrue(app.isReadOnly());
		// App.java was checked in: read-only again, with its status property removed.
		assertNull(app.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
		assertFalse(core.isRefactorCall());
		// The refactoring state is cleared: the flag is false and no refactored files are kept.
		assertNull(core.filesRefactored());
	}

	@Test
	public void renameAfterACancelledRefactoringCheckOutIsAPlainRename() throws Exception {
		Thread refactoring = refactoringEdits(src.getFile("com/example/Config.java"));
		// A single file gets the singular prompt title; cancelling the wizard checks nothing out.
		UI.answer("Confirm to refactor file", "Config.java", "Check-Out");
		Shell wizard = UI.waitShell("Check Out");
		UI.click(wizard, "Cancel");
		UI.waitClosed(wizard);
		refactoring.join(30000);
		IFile app = src.getFile("com/example/App.java");
		checkOut(app);
		move(app, "Main.java");
		UI.answer("Result", "App.java", "OK");
		UI.settle();
		// After the cancelled refactoring check-out, the rename goes through as an ordinary
		// rename, with no refusal and refactoring mode off.
		assertNull(moveFailure);
		assertEquals("1", SolroTor_FileRelated.getCheckoutCR(ALICE, src.getFile("com/example/Main.java")));
		assertFalse(SolroTor_CorePlugin.getCorePlugin().isRefactorCall());
	}

	@Test
	public void renameOfAFileNotCheckedOutIsRefusedAndLeavesIt() throws Exception {
		move(src.getFile("com/example/App.java"), "Main.java");
		UI.answer("Unable to move file", "File App.java is not out for edit by alice", "OK");
		UI.settle();
		// The refusal reaches move as a CoreException whose status holds the dialog's message.
		assertTrue(String.valueOf(moveFailure), moveFailure != null && moveFailure.getStatus().toString().contains("File App.java is not out for edit by alice"));
		assertTrue(src.getFile("com/example/App.java").exists());
		assertTrue(shows(refreshedRepositoryRows(), "App.java"));
	}

	@Test
	public void javaClassRenamedByTheRefactoringIsRenamedInTheRepository() throws Exception {
		// The project becomes a Java project with its root as the source folder.
		ResourceAttributes writable = src.getFile(".project").getResourceAttributes();
		// The extracted .project is read-only, so it is made writable before setDescription
		// rewrites it.
		writable.setReadOnly(false);
		src.getFile(".project").setResourceAttributes(writable);
		IProjectDescription description = src.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		src.setDescription(description, null);
		// The project root becomes the source folder, with bin as the output folder.
		JavaCore.create(src).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()) }, src.getFullPath().append("bin"), null);
		IType config = JavaCore.createCompilationUnitFrom(src.getFile("com/example/Config.java")).getType("Config");

		renameType(config, "Settings");
		// Renaming Config also edits App.java, which is asked about together with Config.java in
		// one prompt.
		UI.answer("Confirm to refactor files", "(Config.java App.java )", "Check-Out");
		Shell wizard = UI.waitShell("Check Out");
		UI.choose(wizard, "1");
		UI.click(wizard, "Finish");
		UI.waitClosed(wizard);
		UI.answer("Result", "Number of files checked out: 2", "OK");
		// The check-in Result lists App.java among the files checked in.
		String checkin = UI.answer("Result", "com/example/App.java", "OK");
		assertFalse(checkin, checkin.contains("Error"));
		UI.settle();
		IFile settings = src.getFile("com/example/Settings.java");
		assertTrue(settings.exists() && !src.getFile("com/example/Config.java").exists());
		assertTrue(new String(settings.getContents().readAllBytes()).contains("public class Settings"));
		// The refactoring leaves no editor with unsaved changes.
		assertEquals(0, (int) UI.sync(() -> UI.page().getDirtyEditors().length));
		assertEquals("1", SolroTor_FileRelated.getCheckoutCR(ALICE, settings));
		List<String> rows = repositoryRows();
		assertTrue(rows.toString(), shows(rows, "Settings.java") && !shows(rows, "Config.java"));
		// App.java was checked in by the refactoring and is read-only again.
		assertTrue(src.getFile("com/example/App.java").isReadOnly());

		// A checked-out class, its editor open, asks for no check-out and ends saved with its new name.
		IFile strings = src.getFile("com/example/util/Strings.java");
		checkOut(strings);
		UI.sync(() -> IDE.openEditor(UI.page(), strings));
		renameType(JavaCore.createCompilationUnitFrom(strings).getType("Strings"), "Text");
		// Strings.java is already checked out, so no check-out prompt appears and only a one-file
		// Result shows.
		UI.answer("Result", "Number of files selected: 1", "OK");
		UI.settle();
		IFile text = src.getFile("com/example/util/Text.java");
		assertTrue(text.exists() && !strings.exists());
		assertTrue(new String(text.getContents().readAllBytes()).contains("public class Text"));
		assertEquals(0, (int) UI.sync(() -> UI.page().getDirtyEditors().length));
		assertEquals("1", SolroTor_FileRelated.getCheckoutCR(ALICE, text));
		rows = repositoryRows("util");
		assertTrue(rows.toString(), shows(rows, "Text.java") && !shows(rows, "Strings.java"));
	}

	/**
	 * Refactor > Rename of a Java type, through JDT's rename dialog.
	 */
	private static void renameType(IType type, String name) {
		// Opened asynchronously because openDialog blocks the UI thread until the dialog closes;
		// the test thread then presses Finish.
		UI.async(() -> {
			try {
				RenameSupport.create(type, name, RenameSupport.UPDATE_REFERENCES).openDialog(UI.page().getWorkbenchWindow().getShell());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Shell rename = UI.waitShell("Rename Type");
		UI.click(rename, "Finish");
	}
}

