package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareEditorInput;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareElementStream;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_VersionWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ResourceNode;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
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
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Action for a single selected workspace file: after the user picks a repository version in a
 * wizard, opens a compare editor of the local file against that version.
 */
public class SolroTor_CompareWithVerAction implements IObjectActionDelegate {

	private IWorkbenchPart wbenchpart;
	private IStructuredSelection selection;

	/**
	 * Sets the active part (required method of action)
	 * 
	 * @param action
	 *            the action proxy that handles presentation portion of the
	 *            action
	 * @param part
	 *            the new part target
	 */
	@Override
	public void setActivePart(IAction action, IWorkbenchPart part) {
		wbenchpart = part;
	}

	/**
	 * Sets the selection (required for IActionDelegate interface)
	 * 
	 * @param action
	 *            action proxy the handles presentation portion of the action
	 * @param selection
	 *            the new selection
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) selection;
			// The action is enabled only for a single-element selection. The selection is stored
			// even when the action is disabled, and a non-structured selection leaves the previous
			// one in place.
			if (this.selection.size() == 1 && action != null) {
				action.setEnabled(true);
			} else if (action != null) {
				action.setEnabled(false);
			}
		}
	}

	/**
	 * Compares the selected file with a chosen repository version
	 * 
	 * @param action
	 *            the action proxy that handles presentation portion of the
	 *            action
	 */
	@Override
	public void run(IAction action) {

		// Assumes selectionChanged has already delivered a structured selection.
		if (selection.isEmpty())
			return;

		// get the selected element
		Object obj = selection.getFirstElement();

		// extract the IFile from the selected tree object
		if ((obj != null) && !(obj instanceof IFile)) {
			// Tree elements that are not files are adapted to IResource. Anything that adapts to a
			// folder or project ends the action without a message.
			obj = ((IAdaptable) obj).getAdapter(IResource.class);
			if (obj == null || !(obj instanceof IFile))
				return;
		}

		// get the selected file
		IFile file = (IFile) obj;
		if (file == null)
			return;

		// get the current workbench window
		IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();

		// Linked resources are rejected before any repository lookup.
		if (SolroTor_FileRelated.isFileLinked(file)) {
			ErrorDialog.openError(
					window.getShell(),
					"Unable to compare linked resources",
					null,
					new Status(IStatus.ERROR,
							"com.solrotor.eclipse.ui",
							-6,
							(new StringBuilder()).append(
									"Linked resource selected: ").append(
									file.getName()).toString(), null));
			return;
		}

		/* Check to see if this is a project under SCM control */
		RepositoryProvider provider = RepositoryProvider.getProvider(file
				.getProject());
		if (provider == null) // the selected file is not under SCM control
			return;
		// Projects shared with another team provider are ignored without a message.
		if (!provider.getID().equals(SolroTor_RepositoryProvider.ID))
			return; // the selected file is not managed by SolroTor

		try {
			// get the current remote repository name and server manager
			String server = file.getProject().getPersistentProperty(
					new QualifiedName(SolroTor_CorePlugin.Plugin_ID,
							"server"));

			// check that current repository exists in the list of hosts
			if (!(SolroTor_CorePlugin.getServerManager().checkName(server))) {

				ErrorDialog.openError(
						window.getShell(),
						"Unable to compare file",
						null,
						new Status(IStatus.ERROR, "com.solrotor.eclipse.ui",
								-6,
								"Server does not exist", null));
				return;
			}

			// get the host, port, user and gen streams information
			Vector<String> values = SolroTor_CorePlugin.getServerManager()
					.getServer(server).getServerVector();
			// Builds the login key as "user@host:port" from indexes 2, 0 and 1, e.g.
			// "dev@scmhost:1234". The auth manager is queried with this exact key.
			String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
			name += values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);

			// login if necessary
			if (!(SpectrumSCM_AuthManager.getLoginStatus(name))) {
				boolean choice = MessageDialog.openQuestion(window.getShell(),
						"Login", (new StringBuilder()).append("User ").append(
								values.get(SolroTor_Server.VEC_USER_NAME_INDEX)).append(
								" is not currently logged in to: ").append(name)
								.append("\nDo you want to log in ?").toString());
				if (choice) {

					SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(
							server);
					WizardDialog wDialog = new WizardDialog(window.getShell(),
							wizard);
					wDialog.open();
					// The wizard can be cancelled, so the login state is checked again rather than
					// trusting the dialog's return code.
					if (!(SpectrumSCM_AuthManager.getLoginStatus(name)))
						return;
				} else
					return;
			}

			Vector<String> versions = SolroTor_FileRelated.getFileVersions(
					server, file);
			if (versions == null || versions.size() == 0) {
				MessageDialog.openError(window.getShell(),
						"Replace with revision",
						"Error retrieving file versions (Number of versions = 0)");
				return;
			}

			// Launch the version selection wizard
			final SolroTor_VersionWizard wizard = new SolroTor_VersionWizard(
					file, versions);
			WizardDialog wDialog = new WizardDialog(window.getShell(), wizard);
			wDialog.setPageSize(250, 250);
			wDialog.open();

			// A null version means none was chosen, and no compare is started.
			final String version = wizard.getVersion();

			if (version != null) {

				// run the operation to compare against the repository version
				IRunnableContext runContext = null;
				// Prefers the workbench window as the runnable context and falls back to a modal
				// progress dialog. The run is forked and cannot be cancelled.
				if (window instanceof ApplicationWindow)
					runContext = (ApplicationWindow) window;
				else
					runContext = new ProgressMonitorDialog(window.getShell());

				runContext.run(true, false, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor)
							throws InvocationTargetException {
						try {
							// The task is sized at 5 units, and 2 of them are handed to the temp
							// file fetch through a sub-monitor.
							monitor.beginTask(
									"Comparing file ... please standby", 5);

							// retrieve the specified file from the repository
							monitor.subTask("Extracting file information ...");
							monitor.worked(1);
							Vector<String> res = SolroTor_FileRelated
									.createTempFile(server, file, version,
											new SubProgressMonitor(monitor, 2));
							// The result vector is read as: 0 temp file name, 1 file name, 2 path,
							// 3 version. The last three only build the label shown for the
							// repository side.
							String tmpName = res.get(0);
							String elemName = "(Repository) - File: "
									+ res.get(1) + "  Version: "
									+ res.get(3) + "  Path: "
									+ res.get(2);
							monitor.worked(3);

							// Prepare the compare editor input and open it
							monitor.subTask("Preparing input ...");
							SolroTor_CompareElementStream oldElement = new SolroTor_CompareElementStream(
									file, tmpName, elemName);
							// Refreshes the file so the workspace matches the file system before
							// the local side is wrapped. The local side is editable only when the
							// file is not read-only.
							file.refreshLocal(IResource.DEPTH_ZERO, null);

							final SolroTor_CompareEditorInput input = new SolroTor_CompareEditorInput(
									new ResourceNode(file), oldElement, !file
											.isReadOnly());
							monitor.worked(5);

							// open compare window on user interface thread
							window.getShell().getDisplay()
									.syncExec(new Runnable() {
										@Override
										public void run() {
											// syncExec blocks the worker until the editor has been
											// opened on the UI thread.
											CompareUI.openCompareEditor(input);
										}
									});
							file.refreshLocal(IResource.DEPTH_ZERO, null);

							// handle exceptions
						} catch (Throwable e) {
							// Every failure is wrapped so that runContext.run rethrows it as an
							// InvocationTargetException.
							throw new InvocationTargetException(e);
						} finally {
							monitor.done();
						}
					}

				});
			}
		} catch (Throwable e) {
			// Unwraps the worker's exception so the dialog shows the real cause.
			if (e instanceof InvocationTargetException) {
				e = ((InvocationTargetException) e).getTargetException();
			}
			// CoreException and TeamException carry their own status. Anything else is reported
			// with code -6 and the exception's message.
			if (e instanceof CoreException) {
				ErrorDialog.openError(window.getShell(),
						"Unable to compare file", null,
						((CoreException) e).getStatus());
			} else if (e instanceof TeamException) {
				ErrorDialog.openError(window.getShell(),
						"Unable to compare file", null,
						((TeamException) e).getStatus());
			} else {
				ErrorDialog.openError(window.getShell(),
						"Unable to compare file", null, new Status(
								IStatus.ERROR, "com.solrotor.eclipse.ui",
								-6, e
										.getMessage(), e));
			}
		}
	}
}
