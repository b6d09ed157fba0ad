/*
 * Opens the wizard for creating a self-assigned change request on the server chosen in a view.
 * selectionChanged stores the latest structured selection and enables the action only when it
 * holds a single element. run reads that element, builds a user@host:port login key from its
 * server vector, offers the authentication wizard if that key is not logged in, and checks create
 * permission before opening the CR wizard. Failures in the login and permission steps are shown in
 * an error dialog rather than thrown.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_CrRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_CreateCRWizard;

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

public class SolroTor_CreateCRAction implements IViewActionDelegate {

	/**
	 * Holds the last structured selection seen; a selection of any other type leaves the previous
	 * value in place.
	 */
	private IStructuredSelection selection;

	/*****************************************************
	 * Init method needed for an IViewActionDelegate
	 */
	@Override
	public void init(IViewPart view) {
		// Nothing to set up, since run works only from the stored selection.
		return;
	}

	/*****************************************************
	 * Sets selection if its of structuredSelection type
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;
			// Exactly one element enables the action; an empty or multi-element selection disables
			// it.
			if (this.selection.size() == 1 && action != null) {
				action.setEnabled(true);
			} else if (action != null) {
				action.setEnabled(false);
			}

		}
	}

	/*****************************************************
	 * Opens the SolroTor_CreateCRWizard
	 */
	@Override
	public void run(IAction action) {
		if (selection.isEmpty())
			return;

		// Precondition: the view's selection holds SolroTor_Server elements. This line is
		// outside the try, so a failing cast is not reported in a dialog.
		SolroTor_Server server = (SolroTor_Server) selection .getFirstElement();

		Vector<String> serverVector = server.getServerVector();
		// The login key joins user, host and port, e.g. user dev, host scm1 and port 8000 give
		// dev@scm1:8000.
		String name = serverVector.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
		name += serverVector.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + serverVector.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);

		// Adds project and generic in parentheses, e.g. dev@scm1:8000 (proj->main); this longer
		// label goes to the auth wizard, while login checks keep using the short key.
		String server_name = name + " (" + serverVector.get(SolroTor_Server.VEC_PROJECT_INDEX) + "->" + serverVector.get(SolroTor_Server.VEC_GENERIC_INDEX) + ")";

		try {
			if (!(SpectrumSCM_AuthManager.getLoginStatus(name))) {
				boolean choice = MessageDialog.openQuestion( 
						SolroTor_UIPlugin.getActiveShell(), "Login",
						("User " + serverVector.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: " + name +
								"\nDo you want to log in ?"));
				if (choice) {
					// authenticate
					SolroTor_AuthWizard awizard = new SolroTor_AuthWizard( server_name);
					WizardDialog wDialog = new WizardDialog( SolroTor_UIPlugin.getActiveShell(), awizard);
					wDialog.open();
					// Checks again after the wizard closes, so a cancelled or failed login ends
					// the action without a message.
					if (!(SpectrumSCM_AuthManager.getLoginStatus(name)))
						return;
				} else
					return;
			}

			// Permission is queried only after login succeeds, and the whole server vector is
			// passed.
			boolean perms = SolroTor_CrRelated.hasCreatePerms(serverVector);
			if (perms) {
				// launch the create cr wizard if permissions are valid
				SolroTor_CreateCRWizard wizard = new SolroTor_CreateCRWizard( server);
				WizardDialog wDialog = new WizardDialog( SolroTor_UIPlugin.getActiveShell(), wizard);
				wDialog.open();

			} else {
				MessageDialog.openError( SolroTor_UIPlugin.getActiveShell(), "Create CR", 
											"User " + serverVector.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " does not have permissions to create self-assigned change requests");
			}
		} catch (Exception e) {
			// Wraps any exception in a TeamException with an ERROR status, code -6 and the
			// original exception as its cause, so the dialog shows its message and details.
			TeamException te = new TeamException(
					new Status( IStatus.ERROR, "com.solrotor.eclipse.ui",
							-6, e.getMessage(),
							e));
			ErrorDialog.openError( SolroTor_UIPlugin.getActiveShell(),
					"Unable to create CR", null, te.getStatus());
		}
	}
}
