/*
 * Opens the head revision of a file chosen in a repository view, with no workspace resource
 * involved. From the single selected CR file or remote file, run takes the server settings vector,
 * a repository path and the file name. It checks login through the auth manager, offering the
 * login wizard if needed, and extracts the head revision to a temporary file inside a progress
 * dialog. The worker fills path, label and uniqueName, which the UI thread then uses to open the
 * associated editor or external program; errors end in a dialog.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_CRFile;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_RemoteFileEditorInput;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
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
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.registry.EditorDescriptor;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * Open a repository file in local editor
 */

public class SolroTor_OpenRepFileAction implements IViewActionDelegate {

	/**
	 * Last structured selection; run reads only its first element.
	 */
	private IStructuredSelection selection;
	/**
	 * Temporary file path set by the progress worker and read by run afterwards; no editor opens
	 * while it is null.
	 */
	private String path = null;
	private String label = null;
	private String uniqueName = null;

	/**
	 * Creates the action.
	 */
	public SolroTor_OpenRepFileAction() {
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

		// run relies on selectionChanged having delivered a structured selection first.
		if (selection.isEmpty()) {
			return;					
		}

	    Vector values;
	    String relpath;
	    String filename;
	    // Any element that is not a CR file is treated as a remote file; a CR file supplies its
	    // own path, while a remote file takes its parent's fullPath.
	    if(selection.getFirstElement() instanceof SolroTor_CRFile) {
	        SolroTor_CRFile file = (SolroTor_CRFile) selection.getFirstElement();
	        values = file.getParent().getServer();
	        relpath = file.getPath();
	        filename = file.getName();
	    } else { // SolroTor_RemoteFile
	        SolroTor_RemoteFile file = (SolroTor_RemoteFile) selection.getFirstElement();
	        values = file.getParent().server;
	        relpath = file.getParent().fullPath;
	        filename = file.getName();
	    }
	    
	    // Create a string for and validate the user login credientials
		String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
		name += values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
		// The wizard label adds project and generic values to the login key; for example,
		// "dev@h:7070" with project "P" and generic "G" gives "dev@h:7070 (P->G)".
		String server_name=  name + " ("+values.get(SolroTor_Server.VEC_PROJECT_INDEX)+"->"+values.get(SolroTor_Server.VEC_GENERIC_INDEX)+")";
		
	    
		try {
		    // Login state is looked up by the user@host:port key. Declining the prompt, cancelling
		    // the wizard or a still-failed login each end the action without a message.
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
				
			// The progress dialog is parented on the active workbench window, while the login and
			// error dialogs use the plugin's active shell.
			IWorkbenchWindow window = SolroTor_UIPlugin.getUIPlugin().getWorkbench().getActiveWorkbenchWindow();
			IRunnableContext	context = null;		

			context = new ProgressMonitorDialog(window.getShell());						

			// ////////// RUN MAIN //////////
		
			context.run(
				true,
				false,
				new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException {
						
						try {
							
							// The total of 3 units splits into one unit marked before extraction
							// and two given to the sub-monitor.
							monitor.beginTask("Opening repository file ... please standby", 3);
							
							monitor.subTask("Extracting head revision ...");
							monitor.worked(1);
							// extract file from repository
							Vector res =
								SolroTor_FileRelated.createTempFile(
								    values,
								    relpath,
								    filename,
									null, 							// current head
									new SubProgressMonitor(monitor, 2));
							
							// Result positions are 0 for the temporary path, 1 for the file name,
							// 2 for the repository path and 3 for the version, as used by the
							// label and key below.
							path = (String) res.get(0);
							
							// create label
							
							label = "(Repository) - File: " + (String)res.get(1) + "  Version: " 
							+ (String)res.get(3) + "  Path: " + (String)res.get(2);
							
							// create hash key						
							
							uniqueName = (String)values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + (String)values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX) + ":";
							// Example: host "h", port "7070", project "P", generic "G", file
							// "a.c", path "/src" and version "1.2" give "h:7070:P:G:a.c:/src:1.2".
							uniqueName = uniqueName + (String)values.get(SolroTor_Server.VEC_PROJECT_INDEX) + ":" + (String)values.get(SolroTor_Server.VEC_GENERIC_INDEX) + ":";
							uniqueName = uniqueName + (String)res.get(1) + ":" + (String)res.get(2) + ":" + res.get(3);
		
							monitor.worked(3);
						}
						catch (Throwable e) {
							// Wrapping lets context.run carry any failure out of the worker thread
							// to the catch below.
							throw new InvocationTargetException(e);
						}
						finally {
							monitor.done();
						}
					}
			});														
			// ////////// RUN MAIN //////////
			
			if (path != null) {            
		        IWorkbench wbench = SolroTor_UIPlugin.getUIPlugin().getWorkbench();
		        IWorkbenchPage page = SolroTor_UIPlugin.getActivePage();
		        IEditorRegistry registry = wbench.getEditorRegistry();
		        // The editor is looked up by the repository file's name; when none is associated,
		        // the default text editor is used.
		        IEditorDescriptor desc = registry.getDefaultEditor(filename);
		        String editorid = null;
		        if (desc == null) {
		            editorid = "org.eclipse.ui.DefaultTextEditor";
		            desc = registry.findEditor(editorid);
		        } else {
		            editorid = desc.getId();
		        }
		        try {
	                // open proper editor here
		            
		            if (desc.isOpenExternal()) {
		                // get program info from editor descriptor
		                EditorDescriptor ed = (EditorDescriptor)registry.findEditor(editorid);
		                Program pgm = ed.getProgram();
		                // An external editor receives the temporary file path directly, and no
		                // workbench editor is opened.
		                pgm.execute(path);
		            		return;               
		            }              
	                page.openEditor(new SolroTor_RemoteFileEditorInput(filename, path, label, uniqueName), editorid);
		        }
                catch (Throwable e) {
			        // Rethrown with a combined message, so editor failures reach the same error
			        // dialog.
			        throw new Exception("Failed to launch editor: " + e.getMessage());
                }
            }
		}
		catch (Exception e) {

			// the core exception is usually wrapped
			Exception el = e;
			// The worker's wrapper is removed, and every error is then shown through a
			// TeamException status with code -6 and the original message.
			if (el instanceof InvocationTargetException) {
				el = (Exception) ((InvocationTargetException) el).getTargetException();
			}
			TeamException te =
				new TeamException(
					new Status(
						IStatus.ERROR,
						"com.solrotor.eclipse.ui",
						-6,
						el.getMessage(),
						el));
			ErrorDialog.openError(
					SolroTor_UIPlugin.getActiveShell(),
				"Failed to open file",
				null, // no special message
				te.getStatus());
		}
	}
}
