package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * 
 * The class implementing the "check in file" action
 *  
 */
public class SolroTor_CheckinConcurrentAction implements

		IObjectActionDelegate
{

	private IWorkbenchPart wbenchpart; // IWorkbenchPart object for this action

	private IStructuredSelection selection; // Selection object on which this
											// action is to be applied

	private IFile cFile = null;

	/**
	 * Main constructor
	 */
	public SolroTor_CheckinConcurrentAction() {
		super();
		// A file given through setFile takes precedence over the workbench selection in run.
		cFile = null;
	}

	/**
	 * Set the active workbench part when view changes
	 * 
	 * @param pAction
	 *            the action proxy that handles presentation portion of the
	 *            "check in file" action
	 * @param pActivePart
	 *            active workbench part
	 */
	public void setActivePart(final IAction pAction,
			final IWorkbenchPart pActivePart)
	{
		wbenchpart = pActivePart; // Save pointer to IWorkbenchPart object
	}

	/**
	 * Set the action delegate to be enabled or disabled based on the selected
	 * element in the workbench.
	 * 
	 * @param pAction
	 *            the action proxy that handles presentation portion of the
	 *            "check in file" action
	 * @param pSelection
	 *            current selection in the desktop
	 */
	public void selectionChanged(final IAction pAction,
			final ISelection pSelection)
	{
		if (pSelection instanceof IStructuredSelection)
		{
			// Save pointer to selection object
			selection = (IStructuredSelection) pSelection;

			// If only one element selected, enable the element,
			// else disable it

			if ((selection.size() == 1))
			{
				if (pAction != null)
				{
					pAction.setEnabled(true);
				}
			}
			else
			{
				if (pAction != null)
				{
					pAction.setEnabled(false);
				}
			}
		}

	}

	/**
	 * Set File
	 * 
	 * @param pFile
	 *            file to be processed
	 */
	public void setFile(final IFile pFile)
	{
		cFile = pFile;
	}

	/**
	 * Run the action.
	 * 
	 * @param pAction
	 *            the action proxy that handles presentation portion of the
	 *            "check in file" action
	 */
	public void run(final IAction pAction)
	{
		// The file and server are final because the progress runnable below captures them.
		final IFile file;
		RepositoryProvider provider;
		final IWorkbenchWindow window;
		final String server;
		String hostname;
		Vector serverSettings;
		IEditorPart savedFileEditor;

		// If nothing is selected, return (a caller giving a file may have given no selection)
		if ((selection == null || selection.isEmpty()) && cFile == null)
		{
			// Nothing to act on: there is no selection and no file was given through setFile.
			return;
		}

		if (cFile == null)
		{
			// Get resource
			Object obj = selection.getFirstElement();
			// Elements that are not files are adapted to IResource. Anything that does not adapt
			// to an IFile ends the action without a message.
			if (obj != null && !(obj instanceof IFile))
			{
				obj = ((IAdaptable) obj).getAdapter(IResource.class);
				if (obj == null || !(obj instanceof IFile))
				{
					return;
				}
			}
			file = (IFile) obj;
		}
		else
			file = cFile;

		// Retrieve the repository provider for the project
		provider = RepositoryProvider.getProvider(file.getProject());
		if (provider == null)
		{
			return;
		}

		// Only proceed for SolroTor-managed projects
		if (!provider.getID().equals(SolroTor_RepositoryProvider.ID))
		{
			return;
		}

		// setActivePart must have been called before run, because the window comes from that part.
		window = wbenchpart.getSite().getWorkbenchWindow();

		try
		{
			// Get OUTSTATUS for file
			final QualifiedName outstatusID =
					SolroTor_Constants.STATUS_QUALIFIED_NAME;
			// Only files that carry the status property can be checked in. This exception is not a
			// CoreException, so the generic handler at the end logs it and shows it.
			if (file.getPersistentProperty(outstatusID) == null)
			{
				throw new Exception("File "
						+ file.getProjectRelativePath().toString()
						+ " is not out for edit");
			}

			// Get server id
			final QualifiedName serverID =
					SolroTor_Constants.SERVER_QUALIFIED_NAME;
			server = file.getProject().getPersistentProperty(serverID);

			// Check if connection exists
			if (!SolroTor_CorePlugin.getServerManager().checkName(server))
			{
				final Status err =
						new Status(
								Status.ERROR,
								"com.solrotor.eclipse.ui",
								-6,
								"Server does not exist", null);
				ErrorDialog.openError(window.getShell(),
						"Unable to checkin file", null, err);
				return;
			}

			// Get connection info for the server
			serverSettings =
					SolroTor_CorePlugin.getServerManager().getServer(server)
							.getServerVector();

			// The login key has the form entry2@entry0:entry1. For example, {"h", "p", "u"} gives
			// "u@h:p". The compare action builds the key the same way.
			hostname = (String) serverSettings.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
			hostname = hostname + (String) serverSettings.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":";
			hostname = hostname + (String) serverSettings.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);

			// Run time check to see if the server is already logged into
			boolean auth = SpectrumSCM_AuthManager.getLoginStatus(hostname);
			if (auth == false)
			{
				// If not logged, prompt for a login
				auth =
						MessageDialog.openQuestion(window.getShell(), "Login",
								"User " + (String) serverSettings.get(SolroTor_Server.VEC_USER_NAME_INDEX)
										+ " is not currently logged in to: "
										+ hostname + "\nDo you want to log in ?");

				if (auth == false)
					return;

				// Start the authentication wizard
				final SolroTor_AuthWizard auth_wizard =
						new SolroTor_AuthWizard(server);
				final WizardDialog dialog =
						new WizardDialog(window.getShell(), auth_wizard);
				// The wizard's return value is ignored. Login success is decided by querying the
				// status again.
				dialog.open();

				// Stop if login was not successful
				if (!SpectrumSCM_AuthManager.getLoginStatus(hostname))
				{
					return;
				}

			}

			// Offer to save the file if an editor holds unsaved changes
			savedFileEditor = SolroTor_UIPlugin.isSaveRequired(file);
			// Saving first makes the checkin send the editor's changes. If the user declines, the
			// file on disk is checked in as it is.
			if (savedFileEditor != null)
			{
				final boolean confirm =
						MessageDialog.openQuestion(window.getShell(),
								"Save File",
								"'" + file.getName()
										+ "' has been modified. Save changes ?");
				if (confirm == true)
				{
					savedFileEditor.doSave(new NullProgressMonitor());
				}
			}

			// Initialize progress monitor
			IRunnableContext irc = null;
			irc = new ProgressMonitorDialog(window.getShell());
			final IRunnableWithProgress irwp = new IRunnableWithProgress()
			{
				public void run(final IProgressMonitor monitor)
						throws InvocationTargetException
				{
					final IProgressMonitor subMonitor;
					try {
						// The task is sized at 5 units. The checkin call reports through a 2-unit
						// sub-monitor.
						monitor.beginTask(
								"Checking in file ... please standby", 5);

						monitor.worked(2);

						// Run action, passing the repository connection server
						subMonitor = new SubProgressMonitor(monitor, 2);
						// This runs off the UI thread. Any failure is wrapped so that irc.run
						// rethrows it to the outer handler.
						SolroTor_FileRelated.checkinFile(server, file, true,
								subMonitor);

						monitor.worked(4);

					}
					catch (final Exception te)
					{
						throw new InvocationTargetException(te);
					}
					finally

					{
						monitor.done();
					}

				}
			};

			// fork=true and cancelable=false. The call blocks until the checkin ends, so the steps
			// below run only after it succeeded.
			irc.run(true, false, irwp);

			// Remove OUTSTATUS property and mark file as readonly
			file.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME,
					null);
			// After a checkin, the file loses its out-for-edit status and becomes read-only again.
			SolroTor_FileStorage.setReadOnly(file, true);

			// Refresh the decorator
			SolroTor_Decorator.getDecorator().refresh(file);

			// Refresh the local selection.
			file.refreshLocal(IResource.DEPTH_ZERO, null);

			// Inform the user that the action succeeded
			MessageDialog.openInformation(SolroTor_UIPlugin.getActiveShell(),
					"Checkin File",
					"File " + file.getName() + " successfully checked in");

		}
		catch (final Throwable te)
		{
			Throwable t = te;
			if (t instanceof InvocationTargetException)
			{
				t = ((InvocationTargetException) t).getTargetException();
			}
			if (t instanceof CoreException)
			{
				boolean report = true;
				if (t instanceof TeamException)
				{
					final String msg =
							((TeamException) t).getStatus().getMessage();
					// These two messages are treated as a finished checkin. Local state is reset
					// just as on success, and no error dialog is shown.
					if (msg.startsWith("CheckinError")
							|| msg.startsWith("No differences detected"))
					{
						try
						{
							file.setPersistentProperty(
									SolroTor_Constants.STATUS_QUALIFIED_NAME,
									null);
							SolroTor_FileStorage.setReadOnly(file, true);

							// Refresh the decorator
							SolroTor_Decorator.getDecorator().refresh(file);

							// Refresh the local selection.
							file.refreshLocal(IResource.DEPTH_ZERO, null);
							// This is reached only if the reset succeeded. If the reset throws,
							// the original error is still reported.
							report = false;
						}
						catch (final CoreException e2)
						{
						}
					}
				}
				if (report == true)
				{
					ErrorDialog.openError(window.getShell(),
							"Unable to checkin file", null,
							((CoreException) t).getStatus());
				}
				// Core and team errors are shown to the user but not logged.
				return;
			}

			// Log DEBUG INFO
			final Status errorStat = new Status(Status.ERROR, "CheckinConcurrent",
					Status.OK, "Exception caught: " + t.getMessage(), t);
			SolroTor_UIPlugin.logStatus(errorStat);
			final Status err =
					new Status(Status.ERROR, "com.solrotor.eclipse.ui",
							-6, t.toString()
									+ ": " + t.getMessage(), t);
			ErrorDialog.openError(window.getShell(), "Unable to checkin file",
					null, err);
		}

	}

}
