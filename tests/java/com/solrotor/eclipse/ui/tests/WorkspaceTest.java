/*
 * Drives the repository view through its context menus and dialogs, then checks what lands in the
 * workspace: a repository folder extracted as a read-only shared project, a project shared at the
 * repository root that takes an extract, a repository file opened read-only, selection links
 * between the view and the navigator in both directions, and disconnecting. Each test starts from
 * a reset fixture holding alice's reference, with the server view open. The helpers
 * extractSrcAsProject and shareWebAndExtractInto build the projects that later steps rely on.
 * Expected dialogs are met with UI.answer calls that name their title, message text and button, in
 * the order the dialogs appear.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Viewing, extracting, sharing and disconnecting: from the repository to the workspace and back.
 */
public class WorkspaceTest {
	/**
	 * Label of alice's server row as the view shows it; the same string is expected in an
	 * extracted project's server property.
	 */
	private static final String ALICE = "alice@localhost:7777 (webapp->main)";
	private IViewPart view;

	@Before
	public void setUp() throws Exception {
		// The reference is added before the view is shown, so the ALICE row exists when the view
		// opens.
		Fixture.reset();
		Fixture.reference("alice", "alice1");
		view = UI.showView(SolroTor_ServerView.SERVER_VIEW_ID);
	}

	@After
	public void tearDown() throws Exception {
		Fixture.reset();
	}

	/**
	 * Returns a handle whether or not the project exists; callers either create it or check
	 * exists().
	 */
	private IProject project(String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/**
	 * Extracts the repository's src folder as the project "src".
	 */
	static IProject extractSrcAsProject(IViewPart view) {
		UI.selectRow(view, ALICE, "src");
		UI.menu(view, "Extract As Project");
		// The message pins the extract of src at three files in the fixture repository.
		UI.answer("Result", "3 files were successfully extracted", "OK");
		UI.settle();
		return ResourcesPlugin.getWorkspace().getRoot().getProject("src");
	}

	@Test
	public void extractAsProjectGivesASharedProjectOfReadOnlyFiles() throws Exception {
		IProject src = extractSrcAsProject(view);
		// Extraction alone, with no Share step, maps the project to the provider and records
		// server and local root as persistent properties.
		assertNotNull(RepositoryProvider.getProvider(src, SolroTor_RepositoryProvider.ID));
		assertEquals(ALICE, src.getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME));
		assertEquals("src", src.getPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME));
		IFile app = src.getFile("com/example/App.java");
		assertTrue(app.exists() && app.isReadOnly());
		java.util.List<String> team = UI.teamMenuLabels(app);
		assertTrue(team.toString(), team.contains("Check Out File ..."));

		// A second extract of the same folder is refused because project src now exists.
		UI.selectRow(view, ALICE, "src");
		UI.menu(view, "Extract As Project");
		UI.answer("Extract As Project", "A project named src already exists in the workspace", "OK");
	}

	@Test
	public void extractIsRefusedWithoutThePermission() throws Exception {
		// bob's reference lacks the extract permission; the viewer is refreshed so bob's new row
		// can be selected.
		String bob = Fixture.reference("bob", "bob1");
		UI.syncRun(() -> UI.viewer(view).refresh());
		UI.selectRow(view, bob, "src");
		UI.menu(view, "Extract As Project");
		UI.answer("Extract As Project", "User bob does not have permissions to extract files", "OK");
		// The refusal leaves no project behind.
		assertFalse(project("src").exists());
	}

	/**
	 * Shares a new project "web" at the repository root (local root ".") and extracts the
	 * repository into it.
	 */
	private IProject shareWebAndExtractInto() throws Exception {
		IProject web = project("web");
		web.create(null);
		web.open(null);
		UI.teamMenu(web, "Share Project...");
		Shell share = UI.waitShell("Share Project");
		UI.click(share, "Finish");
		UI.waitClosed(share);
		assertNotNull(RepositoryProvider.getProvider(web, SolroTor_RepositoryProvider.ID));
		// Finishing the wizard with its defaults maps web to the repository root, recorded as ".".
		assertEquals(".", web.getPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME));

		// Selecting only the server row extracts the whole repository, five files, into web.
		UI.selectRow(view, ALICE);
		UI.menu(view, "Extract Into Project ...");
		Shell extract = UI.waitShell("Extract Into Project");
		UI.choose(extract, "web");
		UI.click(extract, "Finish");
		UI.waitClosed(extract);
		UI.answer("Result", "Total number of files: 5", "OK");
		UI.settle();
		return web;
	}

	@Test
	public void sharedProjectTakesAnExtractOfTheRepository() throws Exception {
		IProject web = shareWebAndExtractInto();
		assertTrue(web.getFile("docs/README.txt").exists());
		assertTrue(web.getFile("src/com/example/util/Strings.java").isReadOnly());

		// A folder outside the local root "src" whose name starts with it keeps its whole name.
		java.io.File gen = java.nio.file.Files.createTempFile("Gen", ".java").toFile();
		// Adds srcgen/Gen.java to the repository: a folder whose name starts with src but lies
		// outside src's local root.
		scm.eclipse.wrappers.SpectrumSCM_FileWrapper.addFile(Fixture.vector("alice", "main"), "srcgen", "Gen.java", "1", null, gen.getPath());
		IProject src = extractSrcAsProject(view);
		UI.syncRun(() -> UI.viewer(view).refresh());
		UI.selectRow(view, ALICE, "srcgen");
		UI.menu(view, "Extract Into Project ...");
		Shell extract = UI.waitShell("Extract Into Project");
		UI.choose(extract, "src");
		UI.click(extract, "Finish");
		UI.waitClosed(extract);
		// A warning says srcgen is outside the local root, then one file is extracted under its
		// full path srcgen rather than under the remainder gen.
		UI.answer("Extract Directory", "The selected directory is not part of the relative path", "OK");
		UI.answer("Result", "Total number of files: 1", "OK");
		UI.settle();
		assertTrue(src.getFile("srcgen/Gen.java").exists());
		assertFalse(src.getFolder("gen").exists());
	}

	@Test
	public void repositoryFileOpensReadOnlyAtItsHead() throws Exception {
		UI.selectRow(view, ALICE, "src", "com", "example", "Config.java");
		UI.menu(view, "Open (Read-Only)");
		UI.settle();
		IEditorPart editor = UI.sync(() -> UI.page().getActiveEditor());
		// Version 2 is the head of Config.java in the fixture repository; the tooltip also carries
		// its folder path.
		assertEquals("(Repository) - File: Config.java  Version: 2  Path: src/com/example", UI.sync(() -> editor.getTitleToolTip()));
	}

	@Test
	public void showInRepositoryViewAndSelectInNavigatorFindEachOther() throws Exception {
		IFile app = extractSrcAsProject(view).getFile("com/example/App.java");
		UI.teamMenu(app, "Show in Repository View");
		UI.settle();
		// Show in Repository View selects the remote counterpart of the workspace file in the
		// tree.
		Object selected = UI.sync(() -> ((IStructuredSelection) UI.viewer(view).getSelection()).getFirstElement());
		assertEquals("App.java", ((SolroTor_RemoteFile) selected).getName());

		IViewPart packages = UI.showView("org.eclipse.jdt.ui.PackageExplorer");
		// Package Explorer is opened, then the server view is shown again so its row can be
		// selected.
		UI.showView(SolroTor_ServerView.SERVER_VIEW_ID);
		UI.selectRow(view, ALICE, "src", "com", "example", "Config.java");
		UI.menu(view, "Select in Navigator");
		UI.settle();
		Object inPackages = UI.sync(() -> ((IStructuredSelection) packages.getSite().getSelectionProvider().getSelection()).getFirstElement());
		// The navigator's selection is adapted to IResource so it can be compared by name.
		assertEquals("Config.java", UI.sync(() -> ((org.eclipse.core.runtime.IAdaptable) inPackages).getAdapter(org.eclipse.core.resources.IResource.class).getName()));
		// In a project shared at the repository root (".") too, for a file and a folder.
		IProject web = shareWebAndExtractInto();
		// With local root ".", the workspace path src/com matches the same repository path, so the
		// folder row com is selected.
		UI.teamMenu(web.getFolder("src/com"), "Show in Repository View");
		UI.settle();
		assertEquals("com", UI.sync(() -> UI.viewer(view).getTree().getSelection()[0].getText()));
		UI.teamMenu(web.getFile("src/com/example/App.java"), "Show in Repository View");
		UI.settle();
		selected = UI.sync(() -> ((IStructuredSelection) UI.viewer(view).getSelection()).getFirstElement());
		assertEquals("App.java", ((SolroTor_RemoteFile) selected).getName());
	}

	@Test
	public void disconnectUnsharesTheProject() throws Exception {
		IProject src = extractSrcAsProject(view);
		UI.teamMenu(src, "Disconnect");
		UI.settle();
		// Disconnect removes the provider and the server property but keeps the extracted files.
		assertNull(RepositoryProvider.getProvider(src));
		assertNull(src.getPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME));
		assertTrue(src.getFile("com/example/App.java").exists());
	}
}
