/*
 * Adds a repository reference from a single fields page. Finish gathers the five values in page
 * order, checks the port, and asks the server manager to store the reference. On success the
 * server and CR views, where registered as listeners, get addNotify. Any failure puts an error on
 * the page and keeps the wizard open.
 */
package com.solrotor.eclipse.ui.wizards;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import java.util.Vector;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.team.core.TeamException;

/**
 * Adds a repository reference: host, port, user, project and generic.
 */
public class SolroTor_NewWizard extends Wizard {
	private SolroTor_FieldsPage page;

	public SolroTor_NewWizard() {
		setWindowTitle("New Repository Reference");
	}

	public void addPages() {
		// No field is marked optional and all start blank, so Finish stays disabled until each of
		// the five fields has non-blank text.
		page = new SolroTor_FieldsPage("Repository Reference", "The repository's host and port, your user name, and the project and generic to work on",
				new String[] { "Host:", "Port:", "User:", "Project:", "Generic:" }, new String[] { "", "", "", "", "" });
		addPage(page);
	}

	public boolean performFinish() {
		// The vector is built as [host, port, user, project, generic], the server vector layout,
		// so index 1 is the port.
		Vector values = new Vector();
		for (int i = 0; i < 5; i++) {
			values.add(page.getValue(i));
		}
		// Accepts one to five digits only: "8080" passes, while "80a" and "123456" fail. The check
		// comes before addServer, so a bad port stores nothing.
		if (!page.getValue(1).matches("\\d{1,5}")) {
			page.setErrorMessage("The port must be a number");
			return false;
		}
		try {
			// False means a reference with the same built name is already there.
			if (!SolroTor_CorePlugin.getServerManager().addServer(values)) {
				page.setErrorMessage("The reference " + SolroTor_ServerManager.buildName(values) + " exists already");
				return false;
			}
		} catch (TeamException e) {
			page.setErrorMessage(e.getMessage());
			return false;
		}
		// Each listener is looked up by key and skipped when getListener returns null.
		SolroTor_ServerView serverView = (SolroTor_ServerView) SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
		if (serverView != null)
			serverView.addNotify();
		SolroTor_CRView crView = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
		if (crView != null)
			crView.addNotify();
		return true;
	}
}
