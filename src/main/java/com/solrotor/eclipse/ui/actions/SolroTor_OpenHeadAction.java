/*
 * Opens the repository head revision of a workspace file in an editor, either for the single
 * selected resource or for a file passed in through setFile. run resolves the file and checks that
 * its project is shared with this plugin's repository provider. It then checks that the project's
 * stored server name is known and that the user is logged in, offering the login wizard if not. A
 * progress dialog's worker extracts the head revision to a temporary file and fills the path,
 * label and uniqueName fields, which the UI thread then reads to choose and open an editor.
 * Failures inside the main try block end in an error dialog rather than propagating.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_RemoteFileEditorInput;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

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
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.registry.EditorDescriptor;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Open head version of a repository file in local editor
 */

public class SolroTor_OpenHeadAction implements IObjectActionDelegate {

	/**
	 * Part supplied by setActivePart; run takes this part's workbench window shell as the parent
	 * of every dialog it opens, so setActivePart must have been called before run.
	 */
	private IWorkbenchPart wbenchpart;
	private IStructuredSelection selection;
	/**
	 * Written by the progress worker in run; run opens an editor only when this is non-null after
	 * the worker finishes.
	 */
	private String path = null;
	/**
	 * Editor title text built from the extracted file's name, version and repository path.
	 */
	private String label = null;
	/**
	 * Key built from host, port, project, the VEC_GENERIC_INDEX entry, file name, path and
	 * version, and handed to the editor input with the path.
	 */
	private String uniqueName = null;
	/**
	 * When non-null, run opens this file and ignores the selection; nothing in this class resets
	 * it, so it persists across later runs.
	 */
	private IFile fileToOpen = null;

	/**
	 * Creates the action.
	 */
	public SolroTor_OpenHeadAction() {
		super();
	}

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart part) {
		wbenchpart = part;
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// A selection that is not structured leaves both the stored selection and the enablement
		// as they were; the action is enabled only for exactly one element.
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
	
	public void setFile(IFile file) {
		this.fileToOpen = file;
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */

	public void run(IAction action) {

		// A file given through setFile needs no selection.
		if (this.fileToOpen == null && (selection == null || selection.isEmpty())) {
			return;					
		}

        IFile file;
        // Get the selected resource(s)
        if(this.fileToOpen == null) {	            
            // An element that is not an IFile is adapted to IResource; anything that does not
            // adapt to a file, such as a folder or project, ends the action with no message.
            Object obj = selection.getFirstElement();
            if (obj != null && !(obj instanceof IFile)) {
                obj = ((IAdaptable)obj).getAdapter(IResource.class);
                if (obj == null || !(obj instanceof IFile)) return;
            }
            file = (IFile)obj;        	
        } else {
            file = this.fileToOpen;
        }

        // Make sure the resource has SolroTor provider associated with it.

        RepositoryProvider provider = RepositoryProvider.getProvider(file.getProject());
        // Files in projects without a provider, or with another provider, are ignored silently.
        if (provider == null) return;
        if (!provider.getID().equals(SolroTor_RepositoryProvider.ID)) return;
		
		IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
		try {       
			// The server name is read from a persistent project property stored under the core
			// plugin's ID with the key "server"; it is checked against the server manager before
			// its settings are looked up.
			String server =
				file.getProject().getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));
			
			// Check to see if server exists in prefs
			if (!SolroTor_CorePlugin.getServerManager().checkName(server)) {
				ErrorDialog.openError(
						window.getShell(),
					"Unable to open file",
					null,
					// no special message
					new Status(
						IStatus.ERROR,
						"com.solrotor.eclipse.ui",
						-6,
						"Server does not exist",
						null));
				return;				
			}

			// The server vector holds connection settings by position; the VEC_* constants on the
			// server class pick the user, host, port and the other entries.
			Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
						
			// Create a string for and validate the user login credientials
			String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
			// The login key has the form user@host:port; for example, user "dev", host "h" and
			// port "7070" give "dev@h:7070". The same key is checked before and after the wizard.
			name += values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);

			if (!SpectrumSCM_AuthManager.getLoginStatus(name)) {
				boolean choice =
					MessageDialog.openQuestion(
							window.getShell(),
						"Login",
						"User " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: " + name + "\n" + "Do you want to log in ?");

				// if no, bail out
				if (!choice) {
					return;
				}

				// if yes, pop wizard to extract password
				SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
				WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
				// Success is not taken from the dialog's return code; the auth manager is asked
				// again, so a cancelled wizard and a failed login both end the action quietly.
				dialog.open();

				// did login actually succeed ?
				if (!SpectrumSCM_AuthManager.getLoginStatus(name)) {
					return;
				}
			}

			IRunnableContext context = null;

			// fork is true, so the worker runs off the UI thread, and cancelable is false, so no
			// cancel button is shown; run blocks until the worker completes, so the fields it sets
			// are ready afterwards.
			context = new ProgressMonitorDialog(window.getShell());

			// ////////// RUN MAIN //////////

			context.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {

					try {
						// The total of 3 units splits into one unit marked before extraction and
						// two handed to the sub-monitor.
						monitor.beginTask("Opening file ... please standby", 3);

						monitor.subTask("Extracting head revision ...");
						monitor.worked(1);

						// extract file from repository
						Vector res =
							SolroTor_FileRelated.createTempFile(
								server,
								file,
								null, // current head
								new SubProgressMonitor(monitor, 2));
							
						// The result vector is read by position: 0 is the temporary file path, 1
						// the file name, 2 the repository path and 3 the version, matching how the
						// label text uses them.
						path = (String) res.get(0);
						
						// create label
						
						label = "(Repository) - File: " + (String)res.get(1) + "  Version: " 
						+ (String)res.get(3) + "  Path: " + (String)res.get(2);
						
						// create hash key						
						
						uniqueName = (String)values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + (String)values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX) + ":";
						// Example: host "h", port "7070", project "P", generic "G", file "a.c",
						// path "/src" and version "1.2" give "h:7070:P:G:a.c:/src:1.2".
						uniqueName = uniqueName + (String)values.get(SolroTor_Server.VEC_PROJECT_INDEX) + ":" + (String)values.get(SolroTor_Server.VEC_GENERIC_INDEX) + ":";
						uniqueName = uniqueName + (String)res.get(1) + ":" + (String)res.get(2) + ":" + res.get(3);						

						monitor.worked(3);

					} catch (Throwable e) {
						// Every throwable, runtime errors included, is wrapped here, so
						// context.run rethrows it as an InvocationTargetException that the outer
						// catch unwraps.
						throw new InvocationTargetException(e);
					} finally {
						monitor.done();
					}
				}
			});

			// ////////// RUN MAIN //////////

			if (path != null) {
				IWorkbench wbench = SolroTor_UIPlugin.getUIPlugin().getWorkbench();
				IWorkbenchPage page = SolroTor_UIPlugin.getActivePage();
				IEditorRegistry registry = wbench.getEditorRegistry();
				// The editor is chosen from the registry by the file's name; when no editor is
				// associated, the default text editor is used.
				IEditorDescriptor desc = registry.getDefaultEditor(file.getName());
				String editorid = null;
				if (desc == null) {
					editorid = "org.eclipse.ui.DefaultTextEditor";
					desc = registry.findEditor(editorid);
				}
				else {
					editorid = desc.getId();
				}
				try {
					// open proper editor here
					
					if (desc.isOpenExternal()) {
						// get program info from editor descriptor
						EditorDescriptor ed = (EditorDescriptor)registry.findEditor(editorid);
						// For an external editor, the temporary file is handed to the associated
						// system program instead of a workbench editor, and the action ends there.
						Program pgm = ed.getProgram();
						pgm.execute(path);
						return;
					}              
					page.openEditor(new SolroTor_RemoteFileEditorInput(file.getName(), path, label, uniqueName), editorid);
							
				} catch (Throwable e) {
					// Editor failures are rethrown with a combined message, so the outer catch
					// reports them through its generic branch.
					throw new Exception("Failed to launch editor: " + e.getMessage());
				}
			}

		}
		catch (Throwable e) {

			// the core exception is usually wrapped
			Throwable el = e;
			// One level of wrapping is removed, which is the one added around the worker's
			// failure.
			if (el instanceof InvocationTargetException) {
				el = ((InvocationTargetException) el).getTargetException();
			}

			// report the most meaningful error

			if (el instanceof CoreException) {
				// Core and team exceptions keep their own status; any other error gets an ERROR
				// status with code -6, its message and the exception itself.
				ErrorDialog.openError(
					window.getShell(),
					"Unable to open file",
					null, // no special message
					((CoreException) el).getStatus());
			}
			else if (el instanceof TeamException) {
				ErrorDialog.openError(
						window.getShell(),
					"Unable to open file",
					null, // no special message
					((TeamException) el).getStatus());                                   
			}
			else {
				ErrorDialog.openError(
						window.getShell(),
					"Unable to open file",
					null, // no special message
					new Status(
							IStatus.ERROR,
						"com.solrotor.eclipse.ui",
						-6,
						el.getMessage(),
						el));
			}

		}
	}
}
