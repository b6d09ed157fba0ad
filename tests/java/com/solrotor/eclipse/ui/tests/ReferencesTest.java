/*
 * Adds a repository reference through the Repository view's wizard, then exercises the other
 * context-menu actions on it: login with a wrong password, a right one and an unanswered port,
 * browsing the seeded tree, proxy settings, logoff and removal. Results are checked both in the
 * view (row labels, dialog text) and through the auth manager and server manager directly. ALICE,
 * the reference's row label, is also the key asked of the server manager and the value that binds
 * a project to the reference.
 */
package com.solrotor.eclipse.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Repository references in the Repository view, through its context menu.
 */
public class ReferencesTest {
	/**
	 * The label the view gives the reference addReference("7777") creates; selectRow matches by
	 * prefix, so the other port's row is found by a shorter label.
	 */
	private static final String ALICE = "alice@localhost:7777 (webapp->main)";
	private IViewPart view;

	@Before
	public void setUp() throws Exception {
		Fixture.reset();
		view = UI.showView(SolroTor_ServerView.SERVER_VIEW_ID);
	}

	@After
	public void tearDown() throws Exception {
		Fixture.reset();
	}

	private void addReference(String port) {
		UI.menu(view, "New Repository Reference ...");
		Shell wizard = UI.waitShell("New Repository Reference");
		// Typed into the wizard's editable text fields by position, so this order must follow the
		// order of those fields.
		String[] values = { "localhost", port, "alice", "webapp", "main" };
		for (int i = 0; i < values.length; i++) {
			UI.type(wizard, i, values[i]);
		}
		UI.click(wizard, "Finish");
		UI.waitClosed(wizard);
		UI.settle();
	}

	/**
	 * Only fits the 7777 reference; the unanswered-port test builds its own login sequence.
	 */
	private Shell openLogin() {
		UI.selectRow(view, ALICE);
		UI.menu(view, "Login");
		return UI.waitShell("Login");
	}

	@Test
	public void addedReferenceShowsAndIsKeptAcrossRestarts() {
		addReference("7777");
		assertEquals(Arrays.asList(ALICE), UI.rowLabels(view));
		// A new manager reads what the old one saved, as after a restart.
		assertTrue(new SolroTor_ServerManager().checkName(ALICE));
	}

	@Test
	public void loginRefusesAWrongPasswordThenAcceptsTheRightOne() {
		addReference("7777");
		Shell login = openLogin();
		UI.type(login, 0, "wrong");
		UI.click(login, "Finish");
		// A refused login leaves the dialog open with the error, so the same shell takes the
		// second try.
		assertTrue(UI.text(login).contains("Invalid password for user alice"));
		assertFalse(SpectrumSCM_AuthManager.getLoginStatus("alice@localhost:7777"));
		UI.type(login, 0, "alice1");
		UI.click(login, "Finish");
		UI.waitClosed(login);
		assertTrue(SpectrumSCM_AuthManager.getLoginStatus("alice@localhost:7777"));
	}

	@Test
	public void loginToAPortTheRepositoryDoesNotAnswerIsRefused() {
		addReference("7778");
		UI.selectRow(view, "alice@localhost:7778");
		UI.menu(view, "Login");
		Shell login = UI.waitShell("Login");
		UI.type(login, 0, "alice1");
		UI.click(login, "Finish");
		// The refused login keeps the dialog open, so Cancel is needed to close it.
		assertTrue(UI.text(login).contains("no repository answers there"));
		UI.click(login, "Cancel");
		UI.waitClosed(login);
		assertFalse(SpectrumSCM_AuthManager.getLoginStatus("alice@localhost:7778"));
	}

	@Test
	public void browsingShowsTheSeededTreeOnlyWhenLoggedIn() throws Exception {
		addReference("7777");
		// Before login, expanding the reference shows no children.
		assertTrue(UI.rowLabels(view, ALICE).isEmpty());
		// Logs in through the auth manager directly, skipping the dialog.
		SpectrumSCM_AuthManager.login("alice@localhost:7777", "alice1");
		assertEquals(Arrays.asList("docs", "src"), UI.rowLabels(view, ALICE));
		List<String> files = UI.rowLabels(view, ALICE, "src", "com", "example");
		// Folders come before files, and each file label carries its version in brackets and a
		// trailing space.
		assertEquals(Arrays.asList("util", "App.java [1] ", "Config.java [2] "), files);
		Object config = UI.selectRow(view, ALICE, "src", "com", "example", "Config.java");
		assertEquals("src/com/example/Config.java - Version 2 [UNCOMMON] ", ((SolroTor_RemoteFile) config).getLabel());
	}

	@Test
	public void proxySettingsAreSavedAndShownAgain() throws Exception {
		addReference("7777");
		SpectrumSCM_AuthManager.login("alice@localhost:7777", "alice1");
		UI.selectRow(view, ALICE);
		UI.menu(view, "Proxy Settings ...");
		Shell proxy = UI.waitShell("Proxy Settings");
		UI.click(proxy, "Connect through a proxy?");
		UI.type(proxy, 0, "proxy.local");
		// "80x" is refused with the dialog left open; typing again replaces the field's whole
		// text.
		UI.type(proxy, 1, "80x");
		UI.click(proxy, "Finish");
		assertTrue(UI.text(proxy).contains("Invalid proxy port 80x"));
		UI.type(proxy, 1, "8080");
		UI.click(proxy, "Finish");
		UI.waitClosed(proxy);
		UI.menu(view, "Proxy Settings ...");
		proxy = UI.waitShell("Proxy Settings");
		String shown = UI.text(proxy);
		// text() puts a newline after each field's text, so both values must appear as whole
		// lines.
		assertTrue(shown, shown.contains("proxy.local\n") && shown.contains("8080\n"));
		UI.click(proxy, "Cancel");
		UI.waitClosed(proxy);
		// The stored preferences are strings: the proxy flag, host and port.
		assertEquals(Arrays.asList("true", "proxy.local", "8080"), SpectrumSCM_AuthManager.getProxyPrefs("alice@localhost:7777"));
	}

	@Test
	public void logoffAsksThenLogsOff() throws Exception {
		addReference("7777");
		SpectrumSCM_AuthManager.login("alice@localhost:7777", "alice1");
		UI.selectRow(view, ALICE);
		UI.menu(view, "Logoff");
		// Logoff raises two dialogs in turn: a confirmation, then the result.
		UI.answer("Logoff", "You will be logged off from all projects", "Yes");
		UI.answer("Logoff", "Logoff successful", "OK");
		assertFalse(SpectrumSCM_AuthManager.getLoginStatus("alice@localhost:7777"));
	}

	@Test
	public void removeIsRefusedWhileAProjectUsesTheReference() throws Exception {
		addReference("7777");
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("uses-alice");
		project.create(null);
		project.open(null);
		// A project carrying this persistent property is bound to the reference, which is what
		// makes removal refused.
		project.setPersistentProperty(com.solrotor.eclipse.ui.SolroTor_Constants.SERVER_QUALIFIED_NAME, ALICE);
		try {
			UI.selectRow(view, ALICE);
			UI.menu(view, "Remove Repository Reference");
			UI.answer("Unable to remove server", "has projects associated with it", "OK");
			assertTrue(SolroTor_CorePlugin.getServerManager().checkName(ALICE));
		} finally {
			// Deleting in finally keeps a failed assertion from leaving the bound project behind;
			// once it is gone, removal succeeds with no dialog to answer.
			project.delete(true, null);
		}
		UI.selectRow(view, ALICE);
		UI.menu(view, "Remove Repository Reference");
		UI.settle();
		assertFalse(SolroTor_CorePlugin.getServerManager().checkName(ALICE));
		assertTrue(UI.rowLabels(view).isEmpty());
	}
}
