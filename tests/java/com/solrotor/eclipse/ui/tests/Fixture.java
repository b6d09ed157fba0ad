/*
 * Puts the test environment back to a known state and builds the server vectors and references the
 * tests use. reset closes dialogs and editors, deletes every workspace project, logs off and
 * removes each server root, then deletes the directory named by the scm.repository system
 * property. A server vector is a five-element Vector of host, port, user, project and generic.
 * reference registers such a vector, logs in when given a password, and refreshes whichever server
 * or CR view is open.
 */
package com.solrotor.eclipse.ui.tests;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_Server;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Vector;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Test state: a fresh stand-in repository (re-seeded) and no references or logins.
 */
public class Fixture {
	public static final String HOST = "localhost";
	public static final String PORT = "7777";

	public static void reset() throws Exception {
		UI.closeDialogs();
		UI.settle();
		clearWorkspace();
		// Each server's login is looked up by the short name built from its vector and ended
		// before the server is removed.
		SolroTor_ServerManager manager = SolroTor_CorePlugin.getServerManager();
		for (Object root : manager.getServerRoots(false)) {
			SolroTor_Server server = (SolroTor_Server) root;
			String key = SolroTor_ServerManager.buildShortName(server.getServerVector());
			if (SpectrumSCM_AuthManager.getLoginStatus(key)) {
				SpectrumSCM_AuthManager.logoff(key);
			}
			manager.removeServer(server);
		}
		File repository = new File(System.getProperty("scm.repository"));
		if (repository.exists()) {
			try (var paths = Files.walk(repository.toPath())) {
				// Reverse path order puts children before their parents, because File.delete does
				// not remove a non-empty directory. The root directory itself is deleted last, and
				// failed deletes are not reported.
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}

	/**
	 * Deletes the workspace's projects.
	 */
	public static void clearWorkspace() throws Exception {
		// Editors are closed without saving, so an edited shared file cannot block the project
		// delete with a prompt.
		UI.syncRun(() -> org.eclipse.ui.PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		for (org.eclipse.core.resources.IProject project : org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (org.eclipse.team.core.RepositoryProvider.getProvider(project) != null) {
				org.eclipse.team.core.RepositoryProvider.unmap(project);
			}
			// deleteContent=true removes the files from disk, and force=true deletes even when the
			// workspace is out of sync.
			project.delete(true, true, null);
		}
	}

	/**
	 * Element order is host, port, user, project, generic; vector("alice", "main") gives
	 * [localhost, 7777, alice, webapp, main].
	 */
	public static Vector vector(String user, String generic) {
		Vector sv = new Vector();
		sv.add(HOST);
		sv.add(PORT);
		sv.add(user);
		sv.add("webapp");
		sv.add(generic);
		return sv;
	}

	/**
	 * Adds a reference for the user to webapp->main (logged in when a password is given) and
	 * returns its name.
	 */
	public static String reference(String user, String password) throws Exception {
		Vector sv = vector(user, "main");
		SolroTor_CorePlugin.getServerManager().addServer(sv);
		if (password != null) {
			// Logs in under the short name built from the vector, the same key reset uses to log
			// off.
			SpectrumSCM_AuthManager.login(SolroTor_ServerManager.buildShortName(sv), password);
		}
		// Open views are found through the UI plugin's listener registry and refreshed through
		// their selection provider; views not open return null and are skipped.
		for (String listener : new String[] { "SERVER_VIEW", "CR_VIEW" }) {
			Object view = com.solrotor.eclipse.ui.SolroTor_UIPlugin.getUIPlugin().getListener(listener);
			if (view != null) {
				UI.syncRun(() -> ((org.eclipse.jface.viewers.Viewer) ((org.eclipse.ui.IViewPart) view).getSite().getSelectionProvider()).refresh());
			}
		}
		// Returns the reference's display name, which tests use as the first path segment when
		// selecting its row.
		return SolroTor_ServerManager.buildName(sv);
	}
}
