/*
 * Lists the checked-out files under a selected project or folders, then checks in or unlocks the
 * ones the user picks. run first drops linked resources from the selection. It then scans the
 * container tree in a progress dialog for files whose persistent "status" property is
 * "CHECKED_OUT" and shows them in a dialog whose return code chooses check-in (0) or unlock (1).
 * It makes sure the user is logged in to the project's server and processes each chosen file in a
 * second, cancelable progress dialog. The instance fields carry the scanned files, the choice and
 * the per-file outcomes between the worker threads and the UI thread; run resets them at its start
 * and reports them in a result dialog at the end. run reads the selection stored by
 * selectionChanged and the part stored by setActivePart.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ShowAllCheckedOutDialog;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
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
import org.eclipse.core.runtime.IStatus;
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

public class SolroTor_ShowAllCheckedOutAction implements IObjectActionDelegate {
	/**
	 * Values of from_flag; they pick the progress messages, the scan roots and the dialog
	 * constructor.
	 */
	private final int FROM_PROJECT = 1;
	private final int FROM_FOLDER = 2;
	private IWorkbenchPart wbenchpart;
	private IStructuredSelection selection;
	/**
	 * Checked-out files found by the scan; emptied at the start of each run so repeated runs do
	 * not accumulate.
	 */
	private 	Vector files = new Vector();
	/**
	 * Files the user ticked in the listing dialog; the loop in the second progress dialog walks
	 * this vector.
	 */
	private Vector selectedFiles;
	/**
	 * Newline-separated lists of project-relative paths for succeeded, failed and concurrently
	 * checked-out files; each starts empty per run and grows as files are processed.
	 */
	private String checkinSuccess, checkinFail, concurrentFail;
	/**
	 * Dialog return code: -1 until the user chooses, 0 for check-in, 1 for unlock. The error
	 * report uses it to pick its heading, so a scan failure gets no heading.
	 */
	private int flag;
	/**
	 * Answer to the save prompt, kept as a field because the anonymous Runnable cannot assign a
	 * local: 0 Yes, 1 No, 2 Yes To All, 3 No To All, -1 when no prompt was shown.
	 */
	private int index;
	/**
	 * Sticky answers of the save prompt; once either is set, the prompt is skipped for the rest of
	 * the batch. Both are reset at the start of each processing pass.
	 */
	private boolean yes_to_all = false;
	private boolean no_to_all = false;
	/**
	 * How unlocked files are left: LEAVE, RESET, REMOVE, or any other value meaning read-only.
	 */
	private String unlockPref;


   /**
	* @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	*/
   public void setActivePart(IAction action, IWorkbenchPart part) {
	// Kept so run can reach the workbench window and its shell.
	wbenchpart=part;
   }

   /**
	* @see IActionDelegate#selectionChanged(IAction, ISelection)
	*/
   public void selectionChanged(IAction action, ISelection s) {
   		if(s instanceof IStructuredSelection){
			selection = (IStructuredSelection)s;
			// Enabled for any non-empty structured selection; other selection kinds leave both the
			// enablement and the stored selection unchanged.
			if(selection.size() >= 1 && action != null)
				{
					action.setEnabled(true);
				}
			else if(action != null)
			{
				action.setEnabled(false);
			}
		}
   }

   /**
    * @see IActionDelegate#run(IAction)
	*/
   public void run(IAction action) {
	final Vector folders = new Vector();
	if(!selection.isEmpty()){
	   Vector tmpObjs = new Vector();
		Iterator selIter = selection.iterator();
		while(selIter.hasNext()){
			Object resource = selIter.next() ;
			// Linked resources are skipped because they cannot be mapped to the repository;
			// non-resource objects are kept and adapted below.
			if(resource instanceof IResource && SolroTor_FileRelated.isFileLinked((IResource)resource)) continue;
			tmpObjs.add(resource);
		}

		final IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
		if(tmpObjs.size() == 0){
		    ErrorDialog.openError(window.getShell(),"Unable to Synchronize linked resources",null,new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",-6,"Linked resources were selected. \nThese resources cannot be mapped to the repository.",null));
			return;
		}
		// Only the first remaining element decides the mode and the project; e.g. a selection of
		// folder A then project P is treated as folder A.
		final Object obj = tmpObjs.get(0) ;
		Object[] objs = tmpObjs.toArray();
		// Files are used as they are; other objects are adapted to IResource, and a null adapter
		// ends the action.
		Object element = (obj == null || obj instanceof IFile)? obj : ((IAdaptable)obj).getAdapter(IResource.class);

		if (element==null) {
   			return;
		}

		final int from_flag;
		final IProject project;
		final IFolder folder;
		if(element instanceof IProject) {
			from_flag = FROM_PROJECT;
			project = (IProject) element;
			folder = null;
		} else if( element instanceof IFolder) {
			from_flag = FROM_FOLDER;
			folder = (IFolder) element;
			project = folder.getProject();
			// With several items selected, every folder among them is scanned. With one item,
			// the folder field alone is scanned.
			if(objs.length > 1){
				for(int i = 0; i < objs.length; i++){
					// Only folders are collected; projects or files in the same selection are
					// ignored. If just one folder is among them, the single-folder path below
					// scans the first element.
					if(objs[i] instanceof IFolder)
						folders.add(objs[i]);
				}
			}
		} else {
			from_flag = -1;
			project = null;
			folder = null;
		}
		// Nothing happens unless the project is shared with this plug-in's provider.
		RepositoryProvider provider = RepositoryProvider.getProvider(project);
		if(provider == null) return;
		if(!provider.getID().equals(SolroTor_RepositoryProvider.ID)) return;

		try{
			if(files.size() != 0){
				files.removeAllElements();
			}
			// Fresh accumulators for this run; the catch block below reads them and relies on them
			// being non-null.
			selectedFiles = new Vector();
			checkinSuccess = new String();
			concurrentFail = new String();
			checkinFail = new String();
			flag = -1;
			IRunnableContext context = null;
			context = new ProgressMonitorDialog(window.getShell());

			// Runs the scan in a forked thread with no cancel button; an exception from the scan
			// reaches the catch block below wrapped in InvocationTargetException.
			context.run(true,false, new IRunnableWithProgress(){
				public void run(IProgressMonitor monitor) throws InvocationTargetException{
					try{
						// Five units: one before the scan, two per scanned root and two after;
						// e.g. one root gives 1 + 2 + 2 = 5.
						if(from_flag == FROM_PROJECT)
						monitor.beginTask("Examining project ... please standby ",5);
						else if(from_flag == FROM_FOLDER){
							if(folders.size() > 1)
							monitor.beginTask("Examining "+folders.size()+" folders ... please standby ",5);
							else
							monitor.beginTask("Examining folder ... please standby ",5);
						}
						monitor.subTask("Checking members .... ");
						monitor.worked(1);
						if(from_flag == FROM_PROJECT)
							checkMembers(project,new SubProgressMonitor(monitor,2));
						else if(from_flag == FROM_FOLDER){
							if(folders.size() > 1){
								for(int i = 0; i < folders.size();i++){
									checkMembers((IFolder)folders.elementAt(i),new SubProgressMonitor(monitor,2));
								}
							}
							else
								checkMembers(folder,new SubProgressMonitor(monitor,2));
						}
						// An empty result is turned into an exception so its message appears in
						// the error result dialog; flag is still -1 then, so no check-in or unlock
						// heading is added.
						if(files.size() == 0){
							if(from_flag == FROM_PROJECT)
								throw new Exception("Project "+project.getName()+" does not have any checked-out files under it ");
							else if(from_flag == FROM_FOLDER){
								String msg;
								if(folders.size() > 1)
									msg = "Selected folders do not have any checked-out files.";
								else
									msg = "Folder "+folder.getName()+" does not have any checked-out files under it ";
							throw new Exception(msg);
							}
						}
						monitor.worked(2);
					}catch(Exception te){
						throw new InvocationTargetException(te);
					}
						finally{
							monitor.done();
						} //end-finally
					} //end-run

					// Depth-first walk of a container: linked members are skipped, subfolders are
					// recursed with the same monitor, and non-ignored files whose status property
					// equals CHECKED_OUT are added to files. Files without that property are left
					// out.
					public void checkMembers(IContainer res,IProgressMonitor monitor) throws CoreException{
						try{
							IResource[] members = res.members();
							for(int i=0; i < members.length; i++){
								if(SolroTor_FileRelated.isFileLinked(members[i])) continue;
								if(members[i] instanceof IFolder){
									checkMembers((IFolder)members[i],monitor);
								}
								else if(members[i] instanceof IFile){
									if(SolroTor_FileRelated.isIgnored(members[i]))
										continue;
									else if( (members[i].getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status"))) != null) {
										if( (members[i].getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status"))).equals("CHECKED_OUT")){
											files.add(members[i]);
										}
								    }
								}
						  }
						}catch(CoreException ce){
							throw ce;
						}
					} //end checkMembers

			}); //end-run for RunnableWithProgress

			// Only the project and folder modes build a dialog; it lists the scanned files and
			// returns the ticked subset.
			SolroTor_ShowAllCheckedOutDialog input = null;
			if(from_flag == FROM_PROJECT)
				input = new SolroTor_ShowAllCheckedOutDialog(SolroTor_UIPlugin.getActiveShell(),project,files);
			if(from_flag == FROM_FOLDER)
				input = new SolroTor_ShowAllCheckedOutDialog(SolroTor_UIPlugin.getActiveShell(),folder,files);

			int ret = input.open();
			// Return codes 0 and 1 select check-in and unlock; any other code ends the action
			// without a message.
			if(ret != 0 && ret != 1)
				return;
			flag = ret;
			selectedFiles = input.getSelectedFiles();
			if(selectedFiles.size() == 0)
			{
				MessageDialog.openError(window.getShell(),"Error","No files selected");
				return;
			}
			// The server name stored on the project must be known to the server manager before
			// anything is sent.
			String server = project.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"server"));
			if(!SolroTor_CorePlugin.getServerManager().checkName(server))
			{
				ErrorDialog.openError(window.getShell(),"Unable to checkin/unlock file",null,new Status(IStatus.ERROR,"com.solrotor.eclipse.ui",-6,"Server does not exist",null));
				return;
			}
			Vector v = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
			// Builds the login key user@host:port; e.g. user dev, host scm1 and port 8080 give
			// dev@scm1:8080. The same key later fetches the unlock preference.
			String name = (String) v.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@" ;
			name += (String)v.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + (String)v.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
			if(!SpectrumSCM_AuthManager.getLoginStatus(name)){

				//return if user does not want to login.
				boolean choice =
					MessageDialog.openQuestion(window.getShell(),"Login", "User "+(String)v.get(SolroTor_Server.VEC_USER_NAME_INDEX)+
					" is not currently logged in to: " +
					name+"\nDo you want to log in ?");
					if(!choice) return;

				//login is launched - post login, check the login status again.
				SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
				WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
				dialog.open();

				if(!SpectrumSCM_AuthManager.getLoginStatus(name)) return;

			}

			String temp = null;
			if(flag == 0)
				temp = "Checking in ";
			else
				temp = "Unlocking ";

			final String prefix = temp;
			// Read once, before the worker starts, so every file in the batch uses the same
			// preference.
			unlockPref = SpectrumSCM_AuthManager.getUnlockPref(name);

			IRunnableContext context2 = null;
				context2 = new ProgressMonitorDialog(window.getShell());
			// Runs the batch in a forked, cancelable thread; cancelling stops the loop before the
			// next file without throwing, so the files done so far are still reported normally.
			context2.run(true,true,new IRunnableWithProgress(){

				public void run(IProgressMonitor monitor) throws InvocationTargetException{
					try{
						yes_to_all = false;
						no_to_all = false;
						boolean concurrentFailFlag = false;
						monitor.beginTask(prefix+"files ... please standby ...",selectedFiles.size() );
						for( int i = 0; i < selectedFiles.size() && !monitor.isCanceled();i++){
							final IFile file = (IFile)selectedFiles.get(i);
							concurrentFailFlag = false;
							monitor.subTask(prefix+" "+file.getProjectRelativePath().toOSString()+" ... ");
							// Editors and dialogs must be used on the UI thread, so the save
							// prompt runs through syncExec, which blocks this worker until the
							// user answers.
							window.getShell().getDisplay().syncExec(new Runnable(){
								public void run(){

									IEditorPart editor = SolroTor_UIPlugin.isSaveRequired(file);
									if(editor != null){
										// Reset so a stale answer for the previous file does not
										// save this one; with No To All set, index stays -1 and
										// nothing is saved.
										index = -1;
										if(!yes_to_all && !no_to_all){
											String[] options = {"Yes", "No", "Yes To All", "No To All"};
											MessageDialog dialog = new MessageDialog(window.getShell(),
														"Save File", null,
														"'"+file.getName()+"' has been modified. Save changes ?", MessageDialog.QUESTION, options, 0);
													index = dialog.open();
										}
											if (index == 2) yes_to_all = true;
											if (index == 3) no_to_all = true;
											// Saving happens on Yes or under Yes To All, including
											// the file on which Yes To All was chosen.
											if (index == 0 || yes_to_all) {
												editor.doSave(new NullProgressMonitor());
											}
									}
								}
							});
							try{
								if(flag == 0){
									SolroTor_FileRelated.checkinFile(server, file, false, new SubProgressMonitor(monitor,1));
								}
								else{
									SolroTor_FileRelated.unlockFile(server,file,new SubProgressMonitor(monitor,1));
									// Unlock clears the status first; the preference then decides
									// the working copy: RESET makes it read-only and replaces it
									// from the server, REMOVE deletes it, LEAVE keeps it as is,
									// and any other value only makes it read-only.
									file.setPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status"),null);
									if(!unlockPref.equals("LEAVE")){
										if(unlockPref.equals("RESET")){
											SolroTor_FileStorage.setReadOnly(file,true);
											SolroTor_FileRelated.replacewithFile(server,file,null,null);
										 }
										else if(unlockPref.equals("REMOVE"))
											file.delete(true,true,null);
										else
											SolroTor_FileStorage.setReadOnly(file,true);
									}
								}

								// Reached only when the repository call and the preference
								// handling did not throw.
								checkinSuccess = checkinSuccess + "\n" +file.getProjectRelativePath().toString() ;
							}catch(Exception te){
								if(te instanceof TeamException){
									String msg = ((TeamException)te).getStatus().getMessage();
										// Failure kinds are told apart by message prefix; these
										// three are recorded and the loop goes on with the next
										// file.
										if(msg.startsWith("CheckinError") || msg.startsWith("No differences detected") || msg.startsWith("UnlockError")){
											checkinFail = checkinFail + "\nError "+prefix+file.getProjectRelativePath().toString()+"\n"+msg+
														"\n";
											// A failed check-in leaves the file checked out, as a
											// concurrent one does.
											concurrentFailFlag = msg.startsWith("CheckinError");
										}
										else if	(msg.startsWith("ConcurrentCheckout")){
											concurrentFail = concurrentFail+"\n"+file.getProjectRelativePath().toString();
											concurrentFailFlag = true;
										}
										else{ //UNKNOWN ERROR - do not continue
										throw te;
									}
								}
								else // any other failure does not continue either
									throw te;
							}
							// Concurrent-checkout files, and files whose check-in failed, keep their
							// status and writability so they can be merged and checked in
							// individually. A file the REMOVE preference deleted has nothing left.
							if(!concurrentFailFlag && file.exists()){
								// E.g. a No differences detected or UnlockError failure still
								// clears the status and makes the file read-only, since only
								// CheckinError and ConcurrentCheckout set the flag.
								file.setPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"status"),null);
								SolroTor_FileStorage.setReadOnly(file,true);
							}
							// Refreshes only the file itself; the decorator update then runs on
							// the UI thread so the label shows the new state.
							file.refreshLocal(IResource.DEPTH_ZERO, null);
							monitor.worked(1);
							window.getShell().getDisplay().syncExec(new Runnable(){
								public void run(){
									SolroTor_Decorator.getDecorator().refresh(file);
								}
							});
						}
					}catch(Exception te){
						throw new InvocationTargetException(te);
					}
						finally{
							monitor.done();
						} //end-finally
				} //end-run

			}); 	//end-run for RunnableWithProgress

			// The report gives the count, then successes, concurrent checkouts and failures, each
			// section only if its list is non-empty.
			String result = new String("Number of files selected: " + selectedFiles.size()+"\n\n");

			if(checkinSuccess.length() != 0){
				if(flag == 0){
					result += "The following files were successfully checked in: ";
					// After a check-in, the server view, if one is registered, is notified through
					// addNotify.
					SolroTor_ServerView sv = (SolroTor_ServerView)SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
					if(sv != null)
						sv.addNotify();
				}
				else {
					result += "The following files were successfully unlocked: ";
				}
				result += checkinSuccess+"\n\n";
			}

			if(concurrentFail.length() != 0 ){
				result += "The following files are checked out concurrently and require merging.\nPlease check them in individually:";
				result += concurrentFail+"\n\n";
			}

			if(checkinFail.length() != 0 ){
				result += checkinFail;
			}

			SolroTor_ResultDialog rdialog =
				new SolroTor_ResultDialog(window.getShell(),"Result", "SolroTor Checkin/Unlock Files ",result);
			rdialog.open();
			// Fields are dropped after the report; the next run reassigns them before use.
			selectedFiles = null;
			concurrentFail = null;
			checkinFail = null;
			checkinSuccess = null;
			result = null;
		}catch(Throwable e1){
			String result = new String(" ");
			if(selectedFiles.size() != 0){
						result = "Number of files selected: " + selectedFiles.size()+"\n\n";
			}

			if(checkinSuccess.length() != 0){
				if(flag == 0){
					result += "The following files were successfully checked in: ";
				}
				else {
					result += "The following files were successfully unlocked: ";
				}
				result += checkinSuccess+"\n\n";
			}

			if(concurrentFail.length() != 0 ){
				result += "The following files are checked out concurrently and require merging.\nPlease check them in individually:";
				result += concurrentFail+"\n\n";
			}

			if(checkinFail.length() != 0 ){
				result += checkinFail;
			}

			// Heading depends on flag: none for a scan failure (-1), otherwise check-in or unlock.
			String error = new String();
			if(flag == 0)
			error += "Unable to checkin files \n";
			if(flag == 1)
					error += "Unable to unlock files \n";
			// Unwraps the exception raised inside a progress worker so its own message is shown;
			// core exceptions contribute their status message.
			if(e1 instanceof InvocationTargetException)
				e1 = ((InvocationTargetException)e1).getTargetException();
			if(e1 instanceof CoreException)
				error += ((CoreException) e1).getStatus().getMessage();
			else if(e1 instanceof TeamException)
				error += ((TeamException) e1).getStatus().getMessage();
			else if(e1 instanceof OperationCanceledException)
				error += "Operation canceled by user";
			else
				error += e1.getMessage();
			// Error text comes first, followed by the partial results.
			result = error + "\n\n" + result ;
			SolroTor_ResultDialog rdialog =
				new SolroTor_ResultDialog(window.getShell(),"Result", "SolroTor Checkin/Unlock Files ",result);
			rdialog.open();
			selectedFiles = null;
			checkinFail = null;
			checkinSuccess = null;
			result = null;
		}
	} //end if empty
} //end
}
