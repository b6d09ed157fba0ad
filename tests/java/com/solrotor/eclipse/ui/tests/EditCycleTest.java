/*
 * Exercises check-out, check-in, unlock, add, compare and replace on files of a project extracted
 * from the repository's src folder, through the Team menu and the workspace's validateEdit. Each
 * test resets the fixture, logs alice in and extracts src, so App.java, Config.java and
 * util/Strings.java start out not checked out. Local state is read from the status persistent
 * property and the read-only flag. Repository state is read through the SpectrumSCM wrappers with
 * alice's vector. Some tests act as bob straight through the wrappers to create conflicting
 * repository state before alice acts in the UI.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareEditorInput;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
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
 * The edit cycle on the files of a shared project (the repository's src folder
 * extracted as a project, alice logged in).
 */
public class EditCycleTest {
	private IViewPart view;
	private IProject src;
	private IFile app;
	/**
	 * Server vector for alice on webapp->main, passed to the wrapper calls that query the
	 * repository's versions and files out for edit.
	 */
	private final Vector alice = Fixture.vector("alice", "main");

	@Before
	public void setUp() throws Exception {
		Fixture.reset();
		Fixture.reference("alice", "alice1");
		view = UI.showView(SolroTor_ServerView.SERVER_VIEW_ID);
		// Works through the server view shown just before, so the view must be open first.
		src = WorkspaceTest.extractSrcAsProject(view);
		app = src.getFile("com/example/App.java");
	}

	@After
	public void tearDown() throws Exception {
		Fixture.reset();
	}

	static String content(IFile file) throws Exception {
		// Reads the bytes from disk rather than through the workspace and decodes them as UTF-8.
		return new String(Files.readAllBytes(file.getLocation().toFile().toPath()), StandardCharsets.UTF_8);
	}

	static void write(IFile file, String text) throws Exception {
		UI.syncRun(() -> {
			try {
				// force=true lets the write go through even if the workspace is out of sync with
				// the disk, and keepHistory=false adds no local history entry. The checked
				// exception is wrapped because the runnable cannot throw it.
				file.setContents(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, false, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static boolean checkedOut(IFile file) throws Exception {
		// Checked out only when the status property equals CHECKED_OUT_TAG; a missing property
		// gives false.
		return SolroTor_Constants.CHECKED_OUT_TAG.equals(file.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
	}

	/**
	 * Team > Check Out under CR 1.
	 */
	static String checkout(IFile file) {
		// Check Out under CR 1 (choice "1"), returning the Result dialog's text so callers can see
		// whether the check-out was done or refused.
		UI.teamMenu(file, "Check Out File ...");
		Shell wizard = UI.waitShell("Check Out");
		UI.choose(wizard, "1");
		UI.click(wizard, "Finish");
		UI.waitClosed(wizard);
		Shell result = UI.waitShell("Result");
		String said = UI.text(result);
		UI.click(result, "OK");
		UI.settle();
		return said;
	}

	/**
	 * Sets what an unlock does to alice's local file (LEAVE, RESET, REMOVE), as her login's
	 * preferences in the repository hold it.
	 */
	static void unlockPreference(String value) throws Exception {
		java.nio.file.Path prefs = java.nio.file.Paths.get(System.getProperty("scm.repository"), "prefs", "alice@localhost_7777.properties");
		Files.createDirectories(prefs.getParent());
		// Overwrites the whole file, so unlock is the only preference it holds.
		Files.write(prefs, ("unlock=" + value + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private String result(String menu) {
		UI.teamMenu(app, menu);
		// Passes an empty expected text and hands back the Result message for the caller to check.
		return UI.answer("Result", "", "OK");
	}

	@Test
	public void typingIntoAReadOnlyFileChecksItOut() throws Exception {
		IEditorPart editor = UI.sync(() -> IDE.openEditor(UI.page(), app));
		// What the editor does on the first key typed into a read-only file.
		UI.async(() -> ((org.eclipse.ui.texteditor.ITextEditorExtension2) editor).validateEditorInputState());
		// Choosing Check-Out in the prompt opens the same Check Out wizard as the Team menu.
		UI.answer("Unable to edit file", "File App.java is not Checked-Out", "Check-Out");
		Shell wizard = UI.waitShell("Check Out");
		UI.choose(wizard, "1");
		UI.click(wizard, "Finish");
		UI.waitClosed(wizard);
		UI.answer("Result", "The following files were checked out successfully", "OK");
		UI.settle();
		assertFalse(app.isReadOnly());
		assertTrue(checkedOut(app));
		// The tag's stored value is the string CHECKED_OUT.
		assertEquals("CHECKED_OUT", app.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));

		// Two files at once: Check-Out for the first checks out that one only, the second is asked about.
		IFile config = src.getFile("com/example/Config.java");
		IFile strings = src.getFile("com/example/util/Strings.java");
		// validateEdit on two read-only files prompts once per file, in array order.
		UI.async(() -> src.getWorkspace().validateEdit(new IFile[] { config, strings }, UI.page().getWorkbenchWindow().getShell()));
		UI.answer("Unable to edit file", "File Config.java is not Checked-Out", "Check-Out");
		wizard = UI.waitShell("Check Out");
		UI.choose(wizard, "1");
		UI.click(wizard, "Finish");
		UI.waitClosed(wizard);
		// The Result counts only the file just checked out, not the one still to be asked about.
		UI.answer("Result", "Number of files checked out: 1", "OK");
		UI.answer("Unable to edit file", "File Strings.java is not Checked-Out", "Cancel");
		UI.settle();
		assertTrue(checkedOut(config));
		assertFalse(checkedOut(strings));
		// Cancelling the second prompt leaves that file read-only and not checked out.
		assertTrue(strings.isReadOnly());
	}

	@Test
	public void checkInMakesANewVersionAndAnUnchangedFileHasNoDifferences() throws Exception {
		assertTrue(checkout(app).contains("Number of files checked out: 1"));
		write(app, content(app) + "// changed\n");
		result("Check In File ...");
		assertTrue(app.isReadOnly());
		assertFalse(checkedOut(app));
		// Check-in of changed content adds a second version to App.java's one seeded version.
		assertEquals(2, SpectrumSCM_FileWrapper.getFileVersions(alice, "src/com/example", "App.java").size());

		checkout(app);
		// Check-in of unchanged content makes no version but still ends the check-out: the file is
		// read-only and nothing is out for edit.
		assertTrue(result("Check In File ...").contains("No differences detected"));
		assertTrue(app.isReadOnly());
		assertTrue(SpectrumSCM_FileWrapper.getFilesOutForEdit(alice).isEmpty());

		// A check-in the repository refuses (the check-out was ended elsewhere) leaves the file checked out.
		checkout(app);
		// Ends the repository check-out without the plugin knowing, so the local tag still says
		// checked out.
		SpectrumSCM_FileWrapper.unlockFile(alice, "src/com/example", "App.java");
		assertTrue(result("Check In File ...").contains("Error checking in com/example/App.java"));
		assertTrue(checkedOut(app));
		// After the refused check-in the file stays writable, so the local edit is kept.
		assertFalse(app.isReadOnly());
	}

	@Test
	public void unlockRestoresTheFileAndAFileNotOutForEditFailsToUnlock() throws Exception {
		String original = content(app);
		checkout(app);
		write(app, "scratch");
		result("Unlock File ...");
		assertTrue(app.isReadOnly());
		assertFalse(checkedOut(app));
		assertTrue(SpectrumSCM_FileWrapper.getFilesOutForEdit(alice).isEmpty());
		// With no unlock preference stored, the unlock keeps the local content as written.
		assertEquals("scratch", content(app));

		// The local state says checked out, the repository doesn't.
		app.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, SolroTor_Constants.CHECKED_OUT_TAG);
		assertTrue(result("Unlock File ...").contains("is not out for edit"));
		// The failed unlock still clears the local tag.
		assertFalse(checkedOut(app));
		// The seeded content differs from "scratch", so the check above shows the local write
		// survived the unlock.
		assertFalse(original.equals("scratch"));

		// With the REMOVE preference the unlocked file is deleted, locally only.
		unlockPreference("REMOVE");
		checkout(app);
		UI.teamMenu(app, "Unlock File ...");
		// REMOVE deletes through the workspace, so the delete hook asks about the repository, and
		// Delete Locally Only keeps the repository file.
		UI.answer("Delete Resource", "Do you want to delete it from the repository as well?", "Delete Locally Only");
		assertFalse(UI.answer("Result", "The following files were successfully unlocked: \ncom/example/App.java", "OK").contains("Unable"));
		assertFalse(app.exists());
		assertTrue(SpectrumSCM_FileWrapper.getFilesOutForEdit(alice).isEmpty());
	}

	@Test
	public void aNewFileIsAddedUnderACr() throws Exception {
		IFile added = src.getFile("com/example/Added.java");
		// force=true. The new file exists only in the workspace until Add Source puts it in the
		// repository.
		added.create(new ByteArrayInputStream("class Added {}\n".getBytes()), true, null);
		UI.teamMenu(added, "Add Source ...");
		Shell wizard = UI.waitShell("Add Source");
		UI.choose(wizard, "1");
		UI.click(wizard, "Finish");
		UI.waitClosed(wizard);
		UI.answer("Add Source", "File Added.java successfully added to repository", "OK");
		// After the add, the file is read-only like any checked-in file.
		assertTrue(added.isReadOnly());
		UI.settle();
		// The repository row shows the added file at version 1.
		assertTrue(UI.rowLabels(view, "alice@localhost:7777 (webapp->main)", "src", "com", "example").contains("Added.java [1] "));
	}

	@Test
	public void openHeadAndCompareShowTheRepositoryVersions() throws Exception {
		IFile config = src.getFile("com/example/Config.java");
		UI.teamMenu(config, "Open Head Revision");
		UI.settle();
		// Config.java's head is version 2, and the head editor's tooltip gives file, version and
		// repository path.
		assertEquals("(Repository) - File: Config.java  Version: 2  Path: src/com/example",
				UI.sync(() -> UI.page().getActiveEditor().getTitleToolTip()));

		UI.teamMenu(config, "Compare with Revision ...");
		Shell versions = UI.waitShell("Select Version");
		UI.choose(versions, "1");
		UI.click(versions, "Finish");
		UI.waitClosed(versions);
		UI.settle();
		SolroTor_CompareEditorInput input = (SolroTor_CompareEditorInput) UI.sync(() -> UI.page().getActiveEditor().getEditorInput());
		// Comparing with version 1 opens a compare editor whose input holds a result.
		assertTrue(input.getCompareResult() != null);

		UI.teamMenu(config, "Compare with Head Revision");
		// Config.java is unchanged locally, so comparing with head shows only a message and opens
		// no editor.
		UI.answer("Compare", "There are no differences", "OK");
		// The same menu on another file compares that file.
		checkout(app);
		write(app, content(app) + "// changed\n");
		UI.teamMenu(app, "Compare with Head Revision");
		UI.settle();
		input = (SolroTor_CompareEditorInput) UI.sync(() -> UI.page().getActiveEditor().getEditorInput());
		// The new compare editor is tied to App.java, not to the Config.java compared before.
		assertEquals(app, input.getFile());
	}

	@Test
	public void replaceWithHeadAndWithAVersionChangeTheContent() throws Exception {
		IFile config = src.getFile("com/example/Config.java");
		String head = content(config);
		UI.teamMenu(config, "Replace with Revision ...");
		Shell versions = UI.waitShell("Select Version");
		UI.choose(versions, "1");
		UI.click(versions, "Finish");
		UI.waitClosed(versions);
		UI.answer("Replace With Version", "successfully replaced with version 1", "OK");
		// Version 1 of Config.java holds the "Hello" return that head no longer has.
		assertTrue(content(config).contains("return \"Hello\";"));
		// Replacing does not check the file out, so it stays read-only.
		assertTrue(config.isReadOnly());

		UI.teamMenu(config, "Replace with Head Revision");
		UI.answer("Replace With Head Revision", "successfully replaced with the head revision", "OK");
		assertEquals(head, content(config));
	}

	@Test
	public void checkOutIsRefusedWhileAnotherUserHasTheFileOutForSerialEdit() throws Exception {
		SpectrumSCM_AuthManager.login("bob@localhost:7777", "bob1");
		Vector bob = Fixture.vector("bob", "main");
		// alice creates the CR and names bob as its assignee, so bob can check out under it.
		String bobsCR = SpectrumSCM_CRWrapper.createCR(alice, "For bob", "", new HashMap(), "bob", true);
		// bob's check-out goes to a temporary directory, so the file is held in the repository but
		// not in alice's workspace.
		SpectrumSCM_FileWrapper.checkoutFile(bob, "src/com/example", "App.java", bobsCR, 1, Files.createTempDirectory("bob") + "/App.java");
		// alice's check-out is refused while bob holds the file for serial edit, and her file
		// stays read-only and untagged.
		assertTrue(checkout(app).contains("File App.java is out for serial edit by bob"));
		assertTrue(app.isReadOnly());
		assertFalse(checkedOut(app));
	}

	@Test
	public void aConcurrentEditIsMergedInTheCompareEditorThenCheckedIn() throws Exception {
		IProject docs = extractDocs();
		IFile notes = docs.getFile("notes.txt");
		checkout(notes);
		// bob checks the same file out and in meanwhile
		SpectrumSCM_AuthManager.login("bob@localhost:7777", "bob1");
		Vector bob = Fixture.vector("bob", "main");
		String bobsCR = SpectrumSCM_CRWrapper.createCR(alice, "For bob", "", new HashMap(), "bob", true);
		java.io.File bobsCopy = new java.io.File(Files.createTempDirectory("bob").toFile(), "notes.txt");
		// bob checks the file out and back in with new content after alice's check-out, so the
		// head moves past the version she started from.
		SpectrumSCM_FileWrapper.checkoutFile(bob, "docs", "notes.txt", bobsCR, 1, bobsCopy.getPath());
		Files.write(bobsCopy.toPath(), "bob's line\n".getBytes());
		SpectrumSCM_FileWrapper.checkinFile(bob, "docs", "notes.txt", bobsCopy.getPath(), false);

		write(notes, "alice's line\n");
		UI.teamMenu(notes, "Check In File ...");
		// alice's check-in finds the concurrent change and opens a merge in the compare editor.
		UI.answer("Checkin File", "is checked out concurrently and requires merging", "OK");
		UI.answer("Result", "has triggered a merge operation", "OK");
		UI.settle();
		IEditorPart compare = UI.sync(() -> UI.page().getActiveEditor());
		assertTrue(compare.getEditorInput() instanceof SolroTor_CompareEditorInput);
		// Closed asynchronously because closing raises the Checkin/Unlock question, which the next
		// answer call must reach from this thread.
		UI.async(() -> UI.page().closeEditor(compare, false));
		UI.answer("Checkin/Unlock", "File notes.txt is checked out for edit", "Checkin");
		UI.answer("Checkin File", "File notes.txt successfully checked in", "OK");
		// One seeded version, plus bob's check-in, plus alice's merged check-in, gives three.
		assertEquals(3, SpectrumSCM_FileWrapper.getFileVersions(alice, "docs", "notes.txt").size());
		assertFalse(checkedOut(notes));
	}

	/**
	 * Extracts the repository's docs folder as a project named docs. The Result must report 2
	 * extracted files.
	 */
	private IProject extractDocs() {
		UI.selectRow(view, "alice@localhost:7777 (webapp->main)", "docs");
		UI.menu(view, "Extract As Project");
		UI.answer("Result", "2 files were successfully extracted", "OK");
		UI.settle();
		return src.getWorkspace().getRoot().getProject("docs");
	}
}
