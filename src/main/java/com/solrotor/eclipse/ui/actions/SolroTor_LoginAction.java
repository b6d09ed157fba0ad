/*
 * Handles a view action that logs the user of one selected server into it. The login key is built
 * from the server vector as user@host:port; an already logged-in user only gets a notice, and
 * otherwise the auth wizard for that server is opened. Any exception from the status check or the
 * wizard is wrapped in a TeamException status under the plugin id with code -6 and shown in an
 * error dialog.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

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

public class SolroTor_LoginAction implements IViewActionDelegate
{
	private IStructuredSelection selection ;

	public void init(IViewPart wbench)
	{
	}

	public void selectionChanged(IAction action, ISelection inselection)
	{
		if (inselection instanceof IStructuredSelection)
		{
			selection = (IStructuredSelection)inselection;
			// Enabled only for exactly one selected element, because run uses the first element
			// only.
			if(selection.size()== 1 && action != null)
			{
				action.setEnabled(true);
			}
			else if(action != null)
			{
				action.setEnabled(false);
			}
		}
	}

	public void run(IAction action)
	{
		if(!selection.isEmpty())
		{
			// The cast sits outside the try, so the selection has to hold a server object.
			SolroTor_Server server = (SolroTor_Server) selection.getFirstElement();
			Vector values = server.getServerVector();
			String name = (String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
			name += (String)values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + (String)values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
			String server_name = name + " ("+(String)values.get(SolroTor_Server.VEC_PROJECT_INDEX) + "->"+(String)values.get(SolroTor_Server.VEC_GENERIC_INDEX)+")";			
			try
			{
				// If the user is already logged in, the notice is the only effect.
				if(SpectrumSCM_AuthManager.getLoginStatus(name))
				{
					MessageDialog.openInformation(SolroTor_UIPlugin.getActiveShell(),"Login",
						"User "+ (String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is already logged in to "+ name);
					return;
				}
				SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server_name);
				WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wizard);
				// open blocks until the wizard is closed, so the status check after it sees the
				// outcome.
				dialog.open();
				if(SpectrumSCM_AuthManager.getLoginStatus(name))
					return;
			}
			catch(Exception e)
			{
                TeamException te = new TeamException(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", -6, e.getMessage(), e));
                ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(), "Unable to login", null, te.getStatus());
			}
		}
	}
}
