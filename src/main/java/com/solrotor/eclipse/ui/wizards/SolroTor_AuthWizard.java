/*
 * Builds one single-field page for the password. On finish it looks the server up by name and logs
 * in under the short name built from its server vector, the same key SolroTor_ServerAdapter checks
 * with getLoginStatus. After a successful login, the server and CR views, when registered as
 * listeners, are notified through addNotify.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import java.util.Vector;

import org.eclipse.jface.wizard.Wizard;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Asks for the password of a server's user and logs in. A refused login is shown on the page,
 * which stays open.
 */
public class SolroTor_AuthWizard extends Wizard {
	private String serverName;
	private SolroTor_FieldsPage page;

	public SolroTor_AuthWizard(String serverName) {
		this.serverName = serverName;
		setWindowTitle("Login");
	}

	public void addPages() {
		page = new SolroTor_FieldsPage("Login", "Log in to " + serverName, new String[] { "Password:" }, new String[] { "" });
		page.setPasswordField(0);
		page.setOptional(0);
		addPage(page);
	}

	public boolean performFinish() {
		SolroTor_Server server = SolroTor_CorePlugin.getServerManager().getServer(serverName);
		// The name may no longer match a server; the page shows a message and stays open.
		if (server == null) {
			page.setErrorMessage("Server " + serverName + " does not exist");
			return false;
		}
		Vector values = server.getServerVector();
		try {
			// Any exception from the login, including a refused password, keeps the page open with
			// its message and skips the view notifications.
			SpectrumSCM_AuthManager.login(SolroTor_ServerManager.buildShortName(values), page.getValue(0));
		} catch (Exception e) {
			page.setErrorMessage("Unable to login: " + e.getMessage());
			return false;
		}
		// Each listener is looked up by its key and cast to its view type; a null listener is
		// skipped.
		SolroTor_ServerView serverView = (SolroTor_ServerView) SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
		if (serverView != null)
			serverView.addNotify();
		SolroTor_CRView crView = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
		if (crView != null)
			crView.addNotify();
		return true;
	}
}
