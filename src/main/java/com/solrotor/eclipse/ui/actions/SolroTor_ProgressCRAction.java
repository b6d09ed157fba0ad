/*
 * Moves the single selected CR forward from a CR view action. run reads the CR's server vector and
 * makes sure the user is logged in, offering the login wizard if needed. It then opens a dialog
 * for the CR; on OK it sends the entered text to the server with the CR's name and number,
 * confirms success and asks the CR view to refresh. Failures are shown in error dialogs, with a
 * separate message for unmarshalling errors.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ProgressCRDialog;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.rmi.UnmarshalException;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

/**
 *	put the CR Under Progress action
 */

public class SolroTor_ProgressCRAction implements IViewActionDelegate {

	/**
	 * Last structured selection; run casts its first element to a CR.
	 */
	private IStructuredSelection selection;

	/**
	 * Creates the action.
	 */
	public SolroTor_ProgressCRAction() {
		super();
	}

	/**
	 * @see IViewActionDelegate#init(IViewPart)
	 */
	public void init(IViewPart view) {
		
	}
	
	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Enabled only for exactly one element; a selection that is not structured changes
		// nothing.
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;
			if (this.selection.size() == 1 && action != null) {
				action.setEnabled(true);
			}
			else if (action != null) {
				action.setEnabled(false);
			}
		}
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */

	public void run(IAction action) {

		// run relies on selectionChanged having stored a structured selection first.
		if (selection.isEmpty()) {
			return;					
		}

		SolroTor_CR cr = (SolroTor_CR) selection.getFirstElement();
		Vector values = cr.getServer();

		// Create a string for and validate the user login credientials
		String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
		name += values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
		// The wizard receives this label, for example "dev@h:7070 (P->G)", while login status is
		// checked with the shorter user@host:port key.
		String server_name=  name + " ("+values.get(SolroTor_Server.VEC_PROJECT_INDEX)+"->"+values.get(SolroTor_Server.VEC_GENERIC_INDEX)+")";
	
		try {
			// Declining the prompt, cancelling the wizard or a still-failed login each end the
			// action without a message.
			if (!SpectrumSCM_AuthManager.getLoginStatus(name)) {
					boolean choice =
						MessageDialog.openQuestion(
							SolroTor_UIPlugin.getActiveShell(),
							"Login",
							"User " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: " + name + "\n" + "Do you want to log in ?");
	
					// if no, bail out
					if (!choice) {
						return;
					}		
					// if yes, pop wizard to extract password
					SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server_name);
					WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wizard);
					dialog.open();
			
					// did login actually succeed ?
					if (!SpectrumSCM_AuthManager.getLoginStatus(name)) {
						return;
					}
				}
				SolroTor_ProgressCRDialog input = new SolroTor_ProgressCRDialog(SolroTor_UIPlugin.getActiveShell(), cr);
				// Only OK progresses the CR; any other return closes the action without a server
				// call.
				int ret = input.open();
	
				if (ret == Window.OK) {
					String desc = input.getModInfo();
					// The text from getModInfo becomes the description; the call runs on the UI
					// thread without a progress dialog.
					SpectrumSCM_CRWrapper.progressCR(cr.getServer(), cr.getName(), cr.getNumber(), desc);
					MessageDialog.openInformation(
						SolroTor_UIPlugin.getActiveShell(),
						"Progress CR",
						"CR " + cr.getName() + " successfully progressed");	
						
					// notify the CR view of the change
					SolroTor_CRView cv = (SolroTor_CRView)SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
					// The view is looked up among the UI plugin's listeners under "CR_VIEW"; when
					// none is found, the refresh is skipped.
					if (cv != null) {                           
						cv.addNotify();
					}
				
				}
		}
		
		catch (UnmarshalException ie) {
			// An unmarshalling failure from the remote call is reported as a mismatch between
			// plugin and server versions instead of with its own message. This catch must stay
			// before the general one.
			TeamException te =
				new TeamException(
					new Status(
						IStatus.ERROR,
						"com.solrotor.eclipse.ui",
						-6,
						"Version Exception: Your SolroTor-Eclipse plugin version does not\n" +
						"correlate with the SolroTor server version.\n\n" +
						"Please check the site -\n" +
						"    http://www.vendor.example/eclipse/plugins/index.html\n\n" +
						"for the version correlation table, or contact SolroTor support for\n" +
						"further assistance.",
						ie));
			ErrorDialog.openError(
					SolroTor_UIPlugin.getActiveShell(),
				"Unable to progress CR",
				null, // no special message
				te.getStatus());
		}       
		catch (Exception e) {
			// Any other exception is shown with an ERROR status, code -6, and its own message.
			TeamException te =
				new TeamException(
					new Status(
						IStatus.ERROR,
						"com.solrotor.eclipse.ui",
						-6,
						e.getMessage(),
						e));
			ErrorDialog.openError(
					SolroTor_UIPlugin.getActiveShell(),
				"Unable to progress CR",
				null, // no special message
				te.getStatus());
		}
	}
}
