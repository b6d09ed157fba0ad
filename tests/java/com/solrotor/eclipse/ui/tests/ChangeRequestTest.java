/*
 * Drives the change-request view through its context menu against a freshly reset repository. It
 * checks both the labels the tree shows and the CR records stored as properties files under the
 * repository directory. Each test starts from Fixture.reset and a logged-in reference for alice,
 * so CR 1 (Development, "Initial import") is the only CR listed at the start, and CRs created
 * later take the next numbers in creation order. A test selects a row, opens a menu entry, fills
 * the dialog that appears, then reads back either the view rows or the stored record through cr.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrotor.eclipse.ui.SolroTor_UIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

/**
 * Change requests in the CR view, through its context menu.
 */
public class ChangeRequestTest {
	/**
	 * Label of alice's reference row, used as the first path segment for selectRow and rowLabels,
	 * so it must match what the view renders for the webapp->main reference.
	 */
	private static final String ALICE = "alice@localhost:7777 (webapp->main)";
	/**
	 * A prefix of CR 1's full label "1 - Development - Initial import". The phase and title parts
	 * change during the tests, but this prefix still names CR 1 after they do.
	 */
	private static final String CR1 = "1 - ";
	private IViewPart view;

	@Before
	public void setUp() throws Exception {
		// Resetting first means each test sees the seeded repository and no reference or login
		// left over from an earlier test that failed halfway.
		Fixture.reset();
		Fixture.reference("alice", "alice1");
		view = UI.showView("com.solrotor.eclipse.ui.crview");
		// The reference is added before the view opens, and the refresh runs on the UI thread, so
		// the tree lists alice's row before any test selects it.
		UI.syncRun(() -> UI.viewer(view).refresh());
	}

	@After
	public void tearDown() throws Exception {
		Fixture.reset();
		// The report viewer is a plugin-wide setting; emptying it keeps the shell script set by
		// the report test from reaching later tests.
		SolroTor_UIPlugin.getUIPlugin().setReportViewer("");
	}

	/**
	 * The stored record of a CR of webapp.
	 */
	private static Properties cr(int number) throws Exception {
		Properties cr = new Properties();
		// Reads projects/webapp/crs/<number>.properties under the scm.repository system property,
		// so cr(2) reads .../crs/2.properties. A CR that was never stored throws
		// FileNotFoundException, which fails the calling test.
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("scm.repository"), "projects/webapp/crs/" + number + ".properties"))) {
			cr.load(in);
		}
		return cr;
	}

	@Test
	public void browsingListsTheCRsAndTheirFiles() {
		assertEquals(Arrays.asList("1 - Development - Initial import"), UI.rowLabels(view, ALICE));
		// Children of a CR row are the files changed under it, labelled with the name, the version
		// in brackets and a trailing space.
		assertEquals(Arrays.asList("Config.java [2] "), UI.rowLabels(view, ALICE, CR1));
	}

	@Test
	public void createsASelfAssignedAndAGeneralCR() throws Exception {
		UI.selectRow(view, ALICE);
		UI.menu(view, "Create CR ...");
		Shell wizard = UI.waitShell("Create CR");
		UI.type(wizard, 0, "Fix the login");
		// Field index 2 of the wizard holds the priority, which the record stores under
		// attribute.Priority.
		UI.type(wizard, 2, "High");
		UI.click(wizard, "Finish");
		UI.waitClosed(wizard);
		UI.settle();
		// The refresh keeps only selected CRs selected.
		UI.selectRow(view, ALICE);
		UI.menu(view, "Create General CR ...");
		wizard = UI.waitShell("Create General CR");
		UI.choose(wizard, "bob");
		UI.type(wizard, 0, "Write the manual");
		UI.click(wizard, "Finish");
		UI.waitClosed(wizard);
		UI.settle();

		List<String> rows = UI.rowLabels(view, ALICE);
		// Row order is not asserted, only that both CRs appear: the self-assigned one starts in
		// Development, the general one in Submitted.
		assertTrue(rows.toString(), rows.contains("2 - Development - Fix the login") && rows.contains("3 - Submitted - Write the manual"));
		// With CR 1 seeded, the self-assigned CR becomes number 2 and the general CR assigned to
		// bob becomes number 3.
		assertEquals("alice", cr(2).getProperty("assignee"));
		assertEquals("High", cr(2).getProperty("attribute.Priority"));
		assertEquals("bob", cr(3).getProperty("assignee"));
	}

	@Test
	public void bobMayNotCreateCRsAndAssignsOnlyToHimself() throws Exception {
		// bob's reference is added after setUp's refresh, so the view is refreshed again before
		// his row can be selected.
		String bob = Fixture.reference("bob", "bob1");
		UI.syncRun(() -> UI.viewer(view).refresh());
		UI.selectRow(view, bob);
		UI.menu(view, "Create CR ...");
		// Each create entry is answered with a refusal message, and no wizard opens for bob.
		UI.answer("Create CR", "User bob does not have permissions to create self-assigned change requests", "OK");
		UI.menu(view, "Create General CR ...");
		UI.answer("Create CR", "Sorry bob you do not have permissions to create a General CR", "OK");

		UI.selectRow(view, bob, CR1);
		UI.menu(view, "Assign/Modify CR ...");
		Shell wizard = UI.waitShell("Assign/Modify CR");
		// Without the right to create CRs, bob is offered only self-assignment, and Finish takes
		// CR 1 over for him.
		assertTrue(UI.text(wizard).contains("Assign CR 1 to yourself"));
		UI.click(wizard, "Finish");
		UI.waitClosed(wizard);
		assertEquals("bob", cr(1).getProperty("assignee"));
	}

	@Test
	public void assignsToAnotherUserAndModifiesButNotToABlankHeader() throws Exception {
		UI.selectRow(view, ALICE, CR1);
		UI.menu(view, "Assign/Modify CR ...");
		Shell wizard = UI.waitShell("Assign/Modify CR");
		assertTrue(UI.text(wizard).contains("Initial import\n"));
		// A header made only of whitespace must leave Finish disabled.
		UI.type(wizard, 0, " ");
		assertFalse(UI.enabled(wizard, "Finish"));
		UI.choose(wizard, "bob");
		UI.type(wizard, 0, "Initial import, reviewed");
		UI.click(wizard, "Finish");
		UI.waitClosed(wizard);
		UI.settle();
		assertEquals(Arrays.asList("1 - Development - Initial import, reviewed"), UI.rowLabels(view, ALICE));
		assertEquals("bob", cr(1).getProperty("assignee"));
		// The priority is not touched in the wizard, so it keeps its stored Medium value.
		assertEquals("Medium", cr(1).getProperty("attribute.Priority"));
	}

	/**
	 * One Progress CR round on the selected row, with field 0 holding the modification info. The
	 * success message must name CR 1, so callers select CR 1 first.
	 */
	private void progress(String info) {
		UI.menu(view, "Progress CR ...");
		UI.type(UI.waitShell("Progress CR"), 0, info);
		UI.click(UI.waitShell("Progress CR"), "OK");
		UI.answer("Progress CR", "CR 1 successfully progressed", "OK");
		UI.settle();
	}

	@Test
	public void progressMovesToTheNextPhaseUntilTheLast() throws Exception {
		UI.selectRow(view, ALICE, CR1);
		progress("ready for testing");
		// Note records are '|'-separated, with the user as the second field (see the note test).
		// The split limit of 3 keeps any '|' inside the text in the third part, which holds the
		// progress message.
		assertEquals("Progressed from Development to Testing: ready for testing", cr(1).getProperty("note.0").split("\\|", 3)[2]);
		// The refreshed view keeps the CR selected, its entries enabled; empty modification info is allowed.
		progress("");
		// Two rounds take CR 1 from Development through Testing to Closed, which the next dialog
		// treats as the last phase.
		assertEquals(Arrays.asList("1 - Closed - Initial import"), UI.rowLabels(view, ALICE));

		UI.selectRow(view, ALICE, CR1);
		UI.menu(view, "Progress CR ...");
		Shell dialog = UI.waitShell("Progress CR");
		assertTrue(UI.text(dialog).contains("none, the CR is in its last phase"));
		// In the last phase there is no next phase, so OK stays disabled and only Cancel closes
		// the dialog.
		assertFalse(UI.enabled(dialog, "OK"));
		UI.click(dialog, "Cancel");
		UI.waitClosed(dialog);
	}

	@Test
	public void addsANoteButAnEmptyNoteDoesNothing() throws Exception {
		UI.selectRow(view, ALICE, CR1);
		UI.menu(view, "Add Note ...");
		Shell dialog = UI.waitShell("Add CR Note");
		UI.type(dialog, 0, "Looks good");
		UI.click(dialog, "OK");
		UI.answer("Add CR Note", "CR 1 successfully annotated", "OK");
		// The first note is stored as note.0 and ends with the user and the text, each after a
		// '|'.
		assertTrue(cr(1).getProperty("note.0").endsWith("|alice|Looks good"));

		UI.menu(view, "Add Note ...");
		dialog = UI.waitShell("Add CR Note");
		// Spaces and a newline alone count as an empty note.
		UI.type(dialog, 0, "  \n ");
		assertFalse(UI.enabled(dialog, "OK"));
		UI.click(dialog, "Cancel");
		UI.waitClosed(dialog);
		UI.settle();
		// No note.1 record means the empty note wrote nothing.
		assertFalse(cr(1).containsKey("note.1"));
	}

	@Test
	public void reportGoesToTheViewerCommandFromTheMenuAndByDoubleClick() throws Exception {
		// A viewer whose path holds a space.
		File dir = Files.createTempDirectory("cr report").toFile();
		File copy = new File(dir, "report.html");
		File viewer = new File(dir, "viewer.sh");
		// The script copies its first argument to report.html. The target is quoted because the
		// temporary directory name holds a space.
		Files.writeString(viewer.toPath(), "#!/bin/sh\ncp \"$1\" \"" + copy + "\"\n");
		viewer.setExecutable(true);
		// A note added straight through the wrapper, so the report must read it from the
		// repository.
		SpectrumSCM_CRWrapper.addCRNote(Fixture.vector("alice", "main"), "1", 1, "Checked by QA");

		UI.selectRow(view, ALICE, CR1);
		UI.menu(view, "Set Report Viewer");
		Shell wizard = UI.waitShell("Set Report Viewer");
		UI.type(wizard, 0, viewer.getPath());
		UI.click(wizard, "Finish");
		UI.waitClosed(wizard);
		// Finish stores the typed path as the plugin's report viewer.
		assertEquals(viewer.getPath(), SolroTor_UIPlugin.getUIPlugin().getReportViewer());

		UI.menu(view, "CR Report");
		String html = waitForFile(copy);
		for (String shown : new String[] { "Initial import", "<td>Development</td>", "<td>alice</td>", "Checked by QA" }) {
			assertTrue(html, html.contains(shown));
		}

		// Deleting the copy makes the next wait see only the report written by the double-click.
		copy.delete();
		UI.syncRun(() -> {
			Event e = new Event();
			// A DefaultSelection event carrying the selected tree item is what a double-click on
			// that row fires.
			e.item = UI.viewer(view).getTree().getSelection()[0];
			UI.viewer(view).getTree().notifyListeners(SWT.DefaultSelection, e);
		});
		assertTrue(waitForFile(copy).contains("Checked by QA"));
	}

	/**
	 * Pauses up to 100 times while the file is missing or empty (File.length gives 0 for a missing
	 * file), then reads it as it is. If the viewer never ran, readString throws or the callers'
	 * content checks fail.
	 */
	private static String waitForFile(File file) throws Exception {
		for (int i = 0; i < 100 && file.length() == 0; i++) {
			UI.pause(100);
		}
		UI.settle();
		return Files.readString(file.toPath());
	}
}
