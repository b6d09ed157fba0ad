/*
 * Opens the proxy settings wizard for a single selected server, after making sure the user is
 * logged in to that server. The login check, the login prompt and the proxy lookup all use one
 * key, "user@host:port", built from the server's vector. If the user is not logged in, they are
 * asked whether to log in and an auth wizard opens. The proxy wizard opens only if the login
 * status is true after that wizard closes. Any exception is shown in one error dialog.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_ProxySettingsWizard;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

public class SolroTor_ProxySettingsAction implements IViewActionDelegate {

	private IStructuredSelection selection;

	public void init(IViewPart view) {}

	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;
			// The action is enabled only when exactly one element is selected. A selection that is
			// not structured leaves the stored selection and the enablement as they were.
			if (this.selection.size() == 1 && action != null) action.setEnabled(true);
			else if (action != null) action.setEnabled(false);
		}
	}

	public void run(IAction action) {

		if (selection.isEmpty()) return;

		// Assumes the selection holds SolroTor_Server elements.
		SolroTor_Server server = (SolroTor_Server) selection.getFirstElement();
		Vector values = server.getServerVector();
		// With user "dev", host "build" and port 8080, the login key becomes "dev@build:8080".
		String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX)+"@";
		name += values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX)+":"+values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
		// The label adds the project and generic for display, e.g. "dev@build:8080 (proj->main)".
		// Only the auth wizard gets this label; the auth manager calls use the bare key.
		String server_name = name+" ("+values.get(SolroTor_Server.VEC_PROJECT_INDEX)+"->"+values.get(SolroTor_Server.VEC_GENERIC_INDEX)+")";

		try {
			// Get proxy settings for this server
			if (!SpectrumSCM_AuthManager.getLoginStatus(name)) {
				boolean choice = MessageDialog.openQuestion(
						SolroTor_UIPlugin.getActiveShell(),
						"Login",
						"User "+values.get(SolroTor_Server.VEC_USER_NAME_INDEX)+" is not currently logged in to: "+name+"\nDo you want to log in ?"
					);

				// user does not want to login - return
				if (!choice) return;

				SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server_name);
				WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(),wizard);

				// open() blocks until the wizard closes. Closing it does not mean login succeeded,
				// so the status is checked again.
				dialog.open();

				if (!SpectrumSCM_AuthManager.getLoginStatus(name)) return;
			}

			Vector proxyVals = SpectrumSCM_AuthManager.getProxyPrefs(name);

			SolroTor_ProxySettingsWizard wizard = new SolroTor_ProxySettingsWizard(name,proxyVals);
			WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(),wizard);

			dialog.open();

		} catch (Exception e) {
			// Every failure is wrapped as an ERROR status with code -6 so that ErrorDialog can
			// show it with its cause.
			TeamException te = new TeamException(new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",-6,e.getMessage(),e));
			ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(),"Unable to determine proxy settings",null,te.getStatus());
		}
	}
}
