/*
 * Menu action that finds the outgoing files in a selected project or folder under the SolroTor
 * repository provider, lets the user pick some of them, asks for a CR through a wizard and adds
 * each picked file to the repository. run drives the whole flow: it filters the selection,
 * resolves the project, checks the server and the login, then scans for outgoing files in a
 * progress dialog that cannot be canceled. It then runs a cancelable add loop in a second progress
 * dialog and reports the result. Fields carry state between run and its anonymous runnables.
 * selectionChanged and setActivePart must have set selection and wbenchpart before run
 * dereferences them.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ShowOutgoingDialog;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AddWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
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
 * Action to show and select outgoing files for addition in the repository
 */

public class SolroTor_ShowOutgoingAction implements IObjectActionDelegate {

	/**
	 * Current selection the action works on
	 */

	private IStructuredSelection selection;

	/**
	 * Active workbench part
	 */

	private IWorkbenchPart wbenchpart;

	/**
	 * Constants for filesource types
	 */

	private final int FROM_PROJECT = 1;
	/**
	 * Values of the mode chosen from the first selected item; flag stays -1 when that item is
	 * neither a project nor a folder.
	 */
	private final int FROM_FOLDER  = 2;

	/**
	 * String that stores result of add operation
	 */

	private String result;
	/**
	 * result collects the summary report, while add_result collects the project-relative paths of
	 * added files, one per line.
	 */
	private String add_result;

	/**
	 * Vector to store selected files for addition
	 */

	private Vector selectedFiles;	
	/**
	 * Vector to store outgoing files
	 */
	private Vector outgoingFiles;
	/**
	 * count_add counts successful adds in the current run and is also read in the catch block to
	 * report partial success. index holds the save-dialog answer, and the two flags remember a "to
	 * all" answer so later modified files are not prompted again.
	 */
	private int count_add=0;
	private int index;
	private boolean yes_to_all=false;
	private boolean no_to_all=false;
	/**
	 * Looked up from the plugin's "CR_VIEW" listener on each run.
	 */
	public SolroTor_CRView crView;

	/**
	 * Stores the active workbench part
	 */
	public void setActivePart(IAction action, IWorkbenchPart part) {
		wbenchpart = part;
	}
	/**
	 * Called when the selection changes
	 */

	public void selectionChanged(IAction action, ISelection selection) {
		// A selection that is not structured leaves the stored selection and the enablement
		// unchanged.
		if (selection instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection)selection;
			if (this.selection.size()>=1 && action != null) {
				action.setEnabled(true);
			} else if (action != null) {
				action.setEnabled(false);
			}
		}
	}

	/**
	 * Called when the user selects the action from the menu
	 */

	public void run(IAction action) {
		int flag;
		int i;
		IProject project;
		String server;
		boolean name;
		Vector values;
		String name1;
		boolean    choice;
		int ret;
		IWorkbenchWindow window;
		WizardDialog dia;
		SolroTor_AddWizard wizard2;
		SolroTor_CR cr;
		Vector folders = new Vector();
		count_add=0;
		if (selection.isEmpty()) {
			return;
		}
		/**
		 * Get to know what was selected
		 */
		Vector tmpObjs = new Vector();
		// Linked resources are dropped, and objects that are not resources are kept for adaptation
		// below.
		for (Iterator it = selection.iterator(); it.hasNext();) {
			Object resource = it.next();
			if (resource instanceof IResource && SolroTor_FileRelated.isFileLinked((IResource)resource))
				continue;
			else
				tmpObjs.add(resource);
		}
		window = wbenchpart.getSite().getWorkbenchWindow();
		// Every selected item was linked, so nothing can be mapped to the repository.
		if (tmpObjs.size() == 0) {
			ErrorDialog.openError(
					window.getShell(),
					"Unable to Synchronize linked resources",
					null,
					new Status(Status.ERROR,"com.solrotor.eclipse.ui",-6,
                               "Linked resources were selected. \n" +
	                           "These resources cannot be mapped to the repository.",
	                           null)
			);
			return;
		}
		// Only the first remaining item decides the mode; anything but a file is adapted to
		// IResource.
		Object obj = tmpObjs.get(0);
		Object[] objs = tmpObjs.toArray();
		if(obj != null && !(obj instanceof IFile))
		{
			obj = ((IAdaptable)obj).getAdapter(IResource.class);
		}
		if(obj == null)
			return;

		// Example: selecting folders A and B and file C, with A first, gives FROM_FOLDER with
		// folders = [A, B], and C is ignored. Selecting only A leaves folders empty, so tmp_folder
		// is scanned instead.
		flag = -1;
		IFolder folder=null;
		project = null;
		if(obj instanceof IProject)
		{
			flag = FROM_PROJECT;
			project = (IProject)obj;
		}
		else if(obj instanceof IFolder)
		{
			flag = FROM_FOLDER;
			folder = (IFolder)obj;
			project = folder.getProject();
			// Extra selected folders are collected only when the first one is a folder, and each
			// is then scanned as a folder.
			if (objs.length > 1){
				for(i = 0; i<objs.length; i++)
					if (objs[i] instanceof IFolder)
						folders.add(objs[i]);
			}
		}
		// Final copies so the anonymous runnable can read them.
		final int flag1 = flag;
		final IFolder tmp_folder=folder;
		final IProject tmp_project=project;

		// The action silently does nothing unless the project is shared with the SolroTor
		// provider.
		RepositoryProvider provider = RepositoryProvider.getProvider(project);
		if (provider == null)
			return;
		if (!provider.getID().equals(SolroTor_RepositoryProvider.ID))
			return;
		try {
			// The server name is kept as a persistent project property and is passed to every
			// repository call below.
			server = project.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"server"));
			name = SolroTor_CorePlugin.getServerManager().checkName(server);
			if (!name) {
				MessageDialog.openError(window.getShell(),"Unable to add files","Server does not exist");
				return;
			}
			values  = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
			// Builds the login key user@host:port, e.g. user "bob", host "h" and port "1234" give
			// "bob@h:1234".
			name1 = ((String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX)) + "@";
			name1 += ((String)values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX)) + ":" + ((String)values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX));
			// If the user is not logged in, offer the auth wizard and check again afterwards;
			// declining or failing to log in ends the action.
			if (!SpectrumSCM_AuthManager.getLoginStatus(name1)) {
				choice = MessageDialog.openQuestion(
						window.getShell(),
						"Login",
						"User " + ((String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX))  + " is not currently logged in to: " + name1 + 
						"\nDo you want to log in ?"
				);
				if (choice) {
					SolroTor_AuthWizard wizard1 = new SolroTor_AuthWizard(server);
					WizardDialog dialog = new WizardDialog(window.getShell(),wizard1);
					dialog.open();
					if (!SpectrumSCM_AuthManager.getLoginStatus(name1))
						// no valid login
						return;
				} else {
					// no login
					return;
				}
			}
			outgoingFiles=new Vector();
			selectedFiles=new Vector();
			
			IRunnableContext context =null;
			context = new ProgressMonitorDialog(window.getShell());

			// fork is true and cancelable is false, so the scan runs off the UI thread without a
			// cancel button. Any exception is wrapped in InvocationTargetException and lands in
			// the outer catch.
			context.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						String label="Resource";
						if(flag1 == FROM_PROJECT) {
							label = "Project";
						}
						else if(flag1 == FROM_FOLDER)
						{
							if (folders.size()>1){
								label= folders.size() + " folders";
							}
							else
								label="Folder";
						}
						// Five units: two reported at once, two through each checkMembers
						// submonitor and one at the end.
						monitor.beginTask("Examining " + label + " ... Please Standby ", 5);
						monitor.subTask("Checking members .... ");
						monitor.worked(2);
						if (flag1==FROM_PROJECT)
							checkMembers(tmp_project, new SubProgressMonitor(monitor,2));
						if (flag1==FROM_FOLDER){
							if (folders.size()>1){
								for(int i=0; i<folders.size();i++){
									checkMembers((IFolder)folders.elementAt(i), new SubProgressMonitor(monitor,2));
								}
							}
							else
								checkMembers(tmp_folder, new SubProgressMonitor(monitor,2));
						}
						// An empty scan throws with a readable message, so the user sees the error
						// dialog instead of an empty selection dialog.
						if (outgoingFiles.size()==0){
							if (flag1 == FROM_PROJECT)
								throw new Exception(label + " " + tmp_project.getName() + " does not have any outgoing files ");
							else if(flag1 == FROM_FOLDER){
								String msg;
								if (folders.size()>1){
									msg = label + " do not have any outgoing files.";
								}
								else
									msg = label +" " + tmp_folder.getName()+ " does not have any outgoing files ";
								throw new Exception(msg);
							}
						}
						monitor.worked(1);
					}
					catch(Exception te) {
						throw new InvocationTargetException(te);
					}
					finally {
						monitor.done();
					}
				}
				// Walks the container recursively with the same monitor, skipping linked members
				// and collecting files that isOutgoingFile reports for this server.
				public void checkMembers(IContainer res, IProgressMonitor monitor) throws Exception {

					try {
						IResource members[]=res.members();
						for (int i=0;i<members.length;i++) {
							if (SolroTor_FileRelated.isFileLinked(members[i]))
								continue;
							if (members[i] instanceof IFolder)
								checkMembers((IFolder)members[i],monitor);
							else if (members[i] instanceof IFile) {
								monitor.subTask("Checking " + members[i].getName());
								if (SolroTor_FileRelated.isOutgoingFile(server,(IFile)members[i])) {
									outgoingFiles.add(members[i]);
								}
							}
						}
					} catch(Exception ce) {
						throw ce;
					}
				}
			});
			// In multi-folder mode the dialog receives the first folder but the outgoing files of
			// all the scanned folders.
			SolroTor_ShowOutgoingDialog input = null;
			if(flag == FROM_FOLDER)
				input = new SolroTor_ShowOutgoingDialog(SolroTor_UIPlugin.getActiveShell(),folder,outgoingFiles);
			else if (flag == FROM_PROJECT)
				input = new SolroTor_ShowOutgoingDialog(SolroTor_UIPlugin.getActiveShell(),project,outgoingFiles);
			// Only a return code of 0 continues; any other result ends the action without adding.
			ret=input.open();
			if (ret!=0)
				return;
			selectedFiles=input.getSelectedFiles();
			if(selectedFiles.size()==0) {
				MessageDialog.openError(window.getShell(), "Error", "No files selected");
				return;
			}
			// The CR view's current selection is handed to the add wizard; it stays null when no
			// CR view listener is registered.
			crView = (SolroTor_CRView)SolroTor_UIPlugin.getUIPlugin().getListener("CR_VIEW");
            ISelection crViewSelection = null;
            if (crView!=null)
            	crViewSelection = crView.getViewSite().getSelectionProvider().getSelection();
			wizard2 = new SolroTor_AddWizard(server, crViewSelection);
			dia = new WizardDialog(SolroTor_UIPlugin.getActiveShell(),wizard2);
			dia.setPageSize(250, 300);
			dia.open();

			cr = wizard2.getCR();
			// No CR came back from the wizard, so nothing is added.
			if (cr==null)
				return;
			final Vector commonGens = wizard2.getCommonGenerics();
			result = "Number of files selected: " + selectedFiles.size() + "\n";
			add_result = new String();
			count_add=0;

			IRunnableContext context2 =null;
			context2 = new ProgressMonitorDialog(window.getShell());

			// This loop is cancelable, but cancel is only checked before each file, so the file in
			// progress finishes first.
			context2.run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						yes_to_all=false;
						no_to_all=false;
						// Two units a file: one through the add and one after it.
						monitor.beginTask("Adding files ... please standby ...",selectedFiles.size() * 2);
						for(int i=0;i<selectedFiles.size();i++){
							if(monitor.isCanceled())
								break;
							final IFile file = (IFile) selectedFiles.get(i);
							monitor.subTask("Adding " + file.getProjectRelativePath().toOSString() + " ... ");
							// The save prompt must run on the UI thread, so syncExec blocks this
							// worker until the user answers. index is reset to -1 so that after
							// "No To All" nothing is saved. Answers map as 0 Yes, 1 No, 2 Yes To
							// All, 3 No To All, and "Yes To All" saves this file and later ones
							// without asking.
							window.getShell().getDisplay().syncExec(
							    new Runnable() {
							        public void run() {
							     	IEditorPart editor = SolroTor_UIPlugin.isSaveRequired(file);
							     	if (editor!=null) {
							     		index=-1;
							     	if (!yes_to_all && !no_to_all){
							     		String [] options ={"Yes","No","Yes To All","No To All"};
							     		MessageDialog dialog = new MessageDialog (window.getShell(),"Save File",null,"'"+file.getName()+"' has been modified. Save changes ?" , MessageDialog.QUESTION, options, 0);
							     		index=dialog.open();
							     	}
							     	if (index==2)
							     		yes_to_all=true;
							     	if (index==3)
							     		no_to_all=true;
							     	if (index==0 || yes_to_all)
							     		editor.doSave(new NullProgressMonitor());
							     	}
							  }});
							// After each successful add the file is recorded, counted, made
							// read-only and refreshed so the workspace sees the new state. A
							// TeamException stops the loop, and files added before it stay
							// counted.
							try {
								SolroTor_FileRelated.addSource(server, file, cr.getName(), commonGens, new SubProgressMonitor(monitor,1));
								add_result+=file.getProjectRelativePath().toString() + "\n";
								count_add++;
								SolroTor_FileStorage.setReadOnly(file, true);
								file.refreshLocal(IResource.DEPTH_ZERO,null);
							}
							catch(TeamException te)
							{
								throw te;
							}
							monitor.worked(1);
						}
					}
					catch(Exception te) {
						throw new InvocationTargetException(te);
					}
					finally {
						monitor.done();
					}
				}
			});

			// The server view is notified only when at least one file was added.
			if (count_add>0)
			{
				result += "Number of files successfully added: " + count_add;
				result += "\n\nThe following files were added successfully:\n" + add_result;
				SolroTor_ServerView sv = (SolroTor_ServerView)SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
				if (sv != null)
					sv.addNotify();
			}
			SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(),"Result","SolroTor Add Files to Repository\nDetails:",result);
			rdialog.open();
			// Clears per-run state so the next run starts empty.
			add_result = null;
			result = null;
			outgoingFiles=null;
			selectedFiles=null;
		}
		catch(Throwable e) {
			// Unwraps the exception thrown inside a runnable so the real cause is reported, using
			// the status message for core and team exceptions.
			if (e instanceof InvocationTargetException)
				e = ((InvocationTargetException)e).getTargetException();
			String error = "Unable to add files ... \n";
			if (e instanceof CoreException)
				error += ((CoreException)e).getStatus().getMessage();
			else if (e instanceof TeamException)
				error += ((TeamException)e).getStatus().getMessage();
			else if (e instanceof OperationCanceledException)
				error += "Operation canceled by user";
			else
				error += e.toString();
			// Even on failure, files already added are listed and the server view is notified.
			if(count_add>0) {
				error += "\n\nNumber of files selected: " + selectedFiles.size();
				error += "\nNumber of files successfully added: " + count_add;
				error += "\n\nThe following files were added successfully:\n" + add_result;
				SolroTor_ServerView sv = (SolroTor_ServerView)SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
				if (sv != null)
					sv.addNotify();
			}
			SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(),"Result","SolroTor Add Files to Repository\nDetails:",error);
			rdialog.open();
			outgoingFiles=null;
			selectedFiles=null;
			error = null;
			add_result = null;
			result = null;
		}
		return;
	}
}
