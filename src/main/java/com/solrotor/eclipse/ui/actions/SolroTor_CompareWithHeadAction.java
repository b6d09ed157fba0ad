package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareEditorInput;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareElementStream;
import com.solrotor.eclipse.ui.misc.SolroTor_PartListener;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ResourceNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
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
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * 
 * The class implementing the "Compare with Head" action
 *  
 */
public class SolroTor_CompareWithHeadAction implements

		IObjectActionDelegate
{

	private IWorkbenchPart wbenchpart; // IWorkbenchPart object for this action

	private IStructuredSelection selection; // Selection object on which this
											// action is to be applied

	private IFile cFile = null;

	/**
	 * Set through promptOnExit before run.
	 */
	private boolean cPromptOnExit; // Should a checkin be offered when no
									// difference exists

	private boolean cHasDiffs; // True if diffs were detected

	/**
	 * Main constructor
	 */
	public SolroTor_CompareWithHeadAction() {
		super();
		cFile = null;
		cPromptOnExit = false;
		cHasDiffs = false;
	}

	/**
	 * Set the active workbench part when view changes
	 * 
	 * @param pAction
	 *            the action proxy that handles presentation portion of the
	 *            "compare with head" action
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
	 *            "compare with head" action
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
			// A selection from the workbench (callers that give a file pass no action) replaces
			// the file an earlier run took from the selection.
			if (pAction != null)
			{
				cFile = null;
			}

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
	 * Set flag to indicate a check to see if there are any differences
	 */
	public void promptOnExit()
	{
		// Must be called before run. When it is set, a compare that finds no differences is
		// followed by a checkin, and a part listener is added.
		cPromptOnExit = true;
	}

	/**
	 * Return a flag that indicates if there are differences
	 * 
	 * @return returns True on differences or False otherwise
	 */
	public boolean hasDiffs()
	{
		// Meaningful only after run has finished, because the progress runnable sets it.
		return cHasDiffs;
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
	 *            "compare with head" action
	 */
	public void run(final IAction pAction)
	{
		RepositoryProvider provider; // Provider associated
										// with chosen resource
		IWorkbenchWindow window;
		String server;
		String hostname;
		Vector serverSettings;

		// If nothing is selected, return (a caller giving a file may have given no selection)
		if ((selection == null || selection.isEmpty()) && cFile == null)
		{
			return;
		}

		if (cFile == null)
		{
			// Get resource
			Object obj = selection.getFirstElement();
			if (obj != null && !(obj instanceof IFile))
			{
				obj = ((IAdaptable) obj).getAdapter(IResource.class);
				if (obj == null || !(obj instanceof IFile))
				{
					return;
				}
			}
			// The resolved file is stored in cFile until the workbench delivers a new selection.
			cFile = (IFile) obj;
		}

		// Retrieve associated window
		window = wbenchpart.getSite().getWorkbenchWindow();

		// Check to see if file is mapped to a link in the project
		// explorer
		if (SolroTor_FileRelated.isFileLinked(cFile))
		{
			final Status err =
					new Status(Status.ERROR, "com.solrotor.eclipse.ui",
							-6,
							"Linked resource selected: " + cFile.getName(), null);
			ErrorDialog.openError(window.getShell(),
					"Unable to compare linked resources", null, err);
			return;
		}

		// Retrieve the repository provider for the project
		provider = RepositoryProvider.getProvider(cFile.getProject());
		if (provider == null)
		{
			return;
		}

		// Only proceed for SolroTor-managed projects
		if (!provider.getID().equals(SolroTor_RepositoryProvider.ID))
		{
			return;
		}

		try
		{

			// Get server id
			final QualifiedName serverID =
					new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server");
			server = cFile.getProject().getPersistentProperty(serverID);

			// Check if connection exists
			if (!SolroTor_CorePlugin.getServerManager().checkName(server))
			{
				final Status err =
						new Status(Status.ERROR,
								"com.solrotor.eclipse.ui",
								-6,
								"Server does not exist", null);
				ErrorDialog.openError(window.getShell(),
						"Unable to compare file", null, err);
				return;
			}

			// Get connection info for the server
			serverSettings =
					SolroTor_CorePlugin.getServerManager().getServer(server)
							.getServerVector();

			// Same user@host:port login key as the checkin action. The order is entries 2, 0, 1.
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
				dialog.open();

				// Stop if login was not successful
				if (!SpectrumSCM_AuthManager.getLoginStatus(hostname))
				{
					return;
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
						monitor.beginTask(
								"Comparing file ... please standby", 5);

						monitor.subTask("Extracting file information ...");
						monitor.worked(1);

						// Extract selected file from the repository
						subMonitor = new SubProgressMonitor(monitor, 2);

						// Result entries: 0 is the temporary copy, 1 the file name, 2 the path, 3
						// the version. For example, they give "(Repository) - File: a.c  Version:
						// 3  Path: src".
						final Vector res =
								SolroTor_FileRelated.createTempFile(server, cFile, null,
										subMonitor);
						final String foundFilename = (String) res.get(0);
						final String historyName = "(Repository) - "
								+ "File: " + (String) res.get(1)
								+ "  Version: " + (String) res.get(3) + "  Path: "
								+ (String) res.get(2);

						monitor.worked(3);

						// Create the input for the compare
						monitor.subTask("Preparing input ...");
						final SolroTor_CompareElementStream right =
								new SolroTor_CompareElementStream(cFile,
										foundFilename, historyName);
						// The refresh comes first so that isReadOnly reflects the disk. The local
						// side is editable only when the file is writable.
						cFile.refreshLocal(IResource.DEPTH_ZERO, null);
						final SolroTor_CompareEditorInput input =
								new SolroTor_CompareEditorInput(
										new ResourceNode(cFile), right,
										!cFile.isReadOnly());

						// Listener for user closing the editor; prompt for
						// checkin
						final SolroTor_PartListener spl =
								new SolroTor_PartListener(input, window.getShell(),
										wbenchpart, selection);

						monitor.worked(5);

						// Open the compare dialog
						window.getShell().getDisplay().syncExec(new Runnable()
						{
							public void run()
							{
								// The listener is only attached when a checkin prompt was requested.
								if (cPromptOnExit)
								{
									window.getActivePage().addPartListener(spl);
								}
								CompareUI.openCompareEditor(input);
								// Without differences no editor opened, so no listener is needed.
								if (input.getCompareResult() == null)
								{
									window.getActivePage().removePartListener(spl);
								}
							}
						});

						// A null compare result means no differences were found. It is read after
						// openCompareEditor returns.
						cHasDiffs = (input.getCompareResult() != null);

						// No differences and a prompt was requested: run the
						// checkin
						if (input.getCompareResult() == null && cPromptOnExit)
						{
							// The checkin opens dialogs, so it runs on the display thread. It gets
							// cFile directly, so its own selection check passes, and its null
							// action is tolerated.
							window.getShell()
									.getDisplay()
									.syncExec(new Runnable()
									{

										public void run()
										{

											final SolroTor_CheckinConcurrentAction action =
													new SolroTor_CheckinConcurrentAction();
											action.setFile(cFile);
											action.setActivePart(null, wbenchpart);
											action.selectionChanged(null, selection);
											action.run(null);
										}

									});
						}

						// Refreshed again because a checkin may have changed the file's read-only
						// state.
						cFile.refreshLocal(IResource.DEPTH_ZERO, null);

					}
					catch (final Throwable te)
					{
						// Wrapped so that irc.run rethrows it to the outer handler, where the
						// cause is unwrapped.
						throw new InvocationTargetException(te);
					}

				}
			};

			// fork=true and not cancelable. The call blocks until the compare and any checkin have
			// ended.
			irc.run(true, false, irwp);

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
				// TeamException is a CoreException, so team errors are also reported here.
				ErrorDialog.openError(window.getShell(),
						"Unable to compare file", null,
						((CoreException) t).getStatus());
				return;
			}
			if (t instanceof TeamException)
			{
				ErrorDialog.openError(window.getShell(),
						"Unable to compare file", null,
						((TeamException) t).getStatus());
				return;
			}
			final Status err =
					new Status(Status.ERROR, "com.solrotor.eclipse.ui",
							-6, t.getMessage(), t);
			ErrorDialog.openError(window.getShell(), "Unable to compare file",
					null, err);
		}

	}

}
