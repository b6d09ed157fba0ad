/*
 * Handles a view action that logs the user of one selected server off after confirmation. The
 * user@host:port key is built from the server vector and checked first, so a user who is not
 * logged in only gets a notice. Once the user confirms, the logoff call runs, success is reported,
 * and the server and CR views are fetched from the UI plugin's listener registry and notified.
 * Exceptions are reported in an error dialog through a TeamException status with code -6.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

public class SolroTor_LogoffAction implements IViewActionDelegate
{
	private IStructuredSelection selection ;

	public void init(IViewPart wbench)
	{
	}

	public void selectionChanged(IAction action, ISelection inselection)
	{
		if (inselection instanceof IStructuredSelection)
		{
			selection = (IStructuredSelection) inselection;
			// Enabled only when exactly one element is selected, since run acts on the first one.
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
			SolroTor_Server server = (SolroTor_Server) selection.getFirstElement();
			Vector values = server.getServerVector();
			// Same key format as the login action, e.g. bob@srv:1234, so both actions check the
			// same login status.
			String name = (String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX)+"@"+(String)values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX)+":"+(String)values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
			try
			{
				boolean status = SpectrumSCM_AuthManager.getLoginStatus(name);
				if(!status) // not logged
				{
					MessageDialog.openInformation(SolroTor_UIPlugin.getActiveShell(),"Logoff","User "+ (String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: "+ name);
					return;
				}
				// The prompt warns that logoff applies to every project of this user on the
				// server; declining ends the action with nothing changed.
				boolean choice =MessageDialog.openQuestion(SolroTor_UIPlugin.getActiveShell(),"Logoff","You will be logged off from all projects associated "+
					" with the user " + (String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " on <" + name + ">\n" + "Do you want to continue ?");
				if(!choice) // don't logoff
					return;
				SpectrumSCM_AuthManager.logoff(name);
                MessageDialog.openInformation(SolroTor_UIPlugin.getActiveShell(),"Logoff","Logoff successful");
                // update the SolroTor Server View and the SolroTor CR View
                SolroTor_ServerView sv = (SolroTor_ServerView)SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
                // A view not registered under its key yields null and is skipped, so the logoff
                // still finishes when a view is absent.
                if(sv!=null)
                    sv.addNotify();
                SolroTor_CRView cv = (SolroTor_CRView)SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
                if(cv!=null)
                    cv.addNotify();

            }
			catch(Exception e)
			{
                // Any failure, including one from the logoff call, is shown in a single error
                // dialog rather than passed on to the workbench.
                TeamException te = new TeamException(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", -6, e.getMessage(), e));
                ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(), "Unable to logoff", null, te.getStatus());
			}
		}
	}
}
