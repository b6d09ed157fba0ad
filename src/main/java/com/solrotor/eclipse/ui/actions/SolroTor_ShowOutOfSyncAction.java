/*
 * Finds workspace files whose local checksum differs from the one recorded in the SpectrumSCM
 * repository and lets the user either re-extract them or compare one with the repository head. The
 * selection sets the project and folder scope. A connection check on the project's server handles
 * login and extract permission. Collection and checksum work then runs in a progress dialog, the
 * list dialog runs on the UI thread, and the outcome is reported afterwards. Instance fields carry
 * the results between the worker runnable, the UI dialog and the final report.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ShowOutOfSyncDialog;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;
import scm.eclipse.wrappers.SpectrumSCM_PermsWrapper;
import scm.eclipse.wrappers.SpectrumSCM_TreeWrapper;

/**
 * Popup action delegate that keeps the latest part and selection handed in by the workbench and
 * re-initialises its per-run state on each call to run.
 */
public class SolroTor_ShowOutOfSyncAction implements IObjectActionDelegate {
	
	/**
	 * Set only when the workbench passes a structured selection; other selection kinds leave the
	 * previous value in place.
	 */
	private IStructuredSelection selection;
	private IWorkbenchPart wbenchpart;
	
	/**
	 * Scope flags for the first selected item; any resource that is neither a project nor a folder
	 * gets -1.
	 */
	private final int FROM_PROJECT = 1;
	private final int FROM_FOLDER = 2;
	/**
	 * Report text built up during a run and cleared to null once it has been shown.
	 */
	private String result;
	private String extract_result;
	private String extractErrMsgs;
	/**
	 * Integer indexes into outOfSyncFiles, as returned by the list dialog.
	 */
	private Vector selectedFiles;
	/**
	 * Each entry is a repository file record Vector with the absolute local path appended; later
	 * code reads that path back as element 5.
	 */
	private Vector outOfSyncFiles;
	/**
	 * Stays -1 unless the list dialog opens; the code treats 0 as extract and 1 as compare, and
	 * any other value ends the run without a report.
	 */
	private int option;

	/**
	 * Both counters are reset at the start of each run and feed the success and error reports.
	 */
	private int count_extract = 0;
	private int extractErrors = 0;

	private IProject selected_project = null;

	public SolroTor_ShowOutOfSyncAction() {
		super();
	}

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		wbenchpart = targetPart;	
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			this.selection = (IStructuredSelection) sel;

			// Enabled for any non-empty structured selection; the real type checks happen in run.
			if (selection.size() >= 1 && action != null) {
				action.setEnabled(true);
			} else if (action != null) {
				action.setEnabled(false);
			}
		}
	}
	
	public void run(final IAction action){
		final Vector folders = new Vector();
		if(selection.isEmpty()) return;
		
		Vector tmpObjs = new Vector();
		for (Iterator i = selection.iterator(); i.hasNext(); ) {
			Object o =  i.next();
			// Linked resources are dropped because they cannot be mapped to the repository. Other
			// items are adapted below.
			if (!(o instanceof IResource) || !SolroTor_FileRelated.isFileLinked((IResource)o))
				tmpObjs.add(o);
		
		}
		
		
		// The window's shell is the parent for every dialog this run opens, including those shown
		// from the catch block.
		final IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
		if(tmpObjs.size() == 0 ) {
			ErrorDialog.openError(window.getShell(), "Unable to Synchronize linked resources", null, new Status(Status.ERROR, "com.solrotor.eclipse.ui",-6,"Linked resources were selected. \nThese resources cannot be mapped to the repository.", null));
			return;
		}
		
		// Only the first remaining item decides the mode and the project; the other items matter
		// only in folder mode.
		Object obj = tmpObjs.get(0);
		final Object[] objs = tmpObjs.toArray();
		
		// Non-file items such as navigator elements are adapted to IResource, and a null adapter
		// ends the run silently.
		if(obj != null && !(obj instanceof IFile))
			obj = ((IAdaptable)obj).getAdapter(IResource.class);
		if(obj == null) return;
		
		final int flag;
		final IProject project;
		final IFolder folder;
		if(obj instanceof IProject){
			flag = FROM_PROJECT;
			project = (IProject)obj;
			folder = null;
		} else if(obj instanceof IFolder){
			flag = FROM_FOLDER;
			folder = (IFolder) obj;
			project = folder.getProject();
			// With several items selected, each IFolder among them is queued, so in folder mode
			// the first queued folder is the same as folder.
			if(objs.length >1){
				for (int i=0; i<objs.length; i++)
					if (objs[i] instanceof IFolder)
						folders.add(objs[i]);
					
			}
		} else {
			flag = -1;
			project = null;
			folder = null;
		}
		
		// Projects not shared with this plugin's provider are ignored without a message.
		RepositoryProvider prov = RepositoryProvider.getProvider(project);
		if(prov == null) return;
		if(!prov.getID().equals(SolroTor_RepositoryProvider.ID)) return;

		
		// The delegate instance is reused, so results from an earlier run must not leak into this
		// one.
		selectedFiles = new Vector();
		outOfSyncFiles = new Vector();
		option = -1;
		count_extract = 0;
		extractErrors = 0;
		try {
			// The server name stored on the project selects the connection settings used for
			// login, permissions and extraction.
			String server = project.getPersistentProperty(new QualifiedName(SolroTor_CorePlugin.Plugin_ID,"server"));
			if(!SolroTor_CorePlugin.getServerManager().checkName(server)){
				MessageDialog.openError(window.getShell(), "Unable to sync files", "Server does not exist");
				return;
			}
			Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
			
			// The login key has the form user@host:port, built from the server vector; for example
			// user u, host h and port 1 give "u@h:1".
			String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX)+"@";
			name += values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX)+":"+values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
			boolean status = SpectrumSCM_AuthManager.getLoginStatus(name);
			if(!status){
				boolean choice = MessageDialog.openQuestion(window.getShell(), "Login", "User "+values.get(SolroTor_Server.VEC_USER_NAME_INDEX)+" is not currently logged in to: "+name+"\nDo you want to log in ?");
				if(!choice) return;
				SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server);
				WizardDialog dialog = new WizardDialog(window.getShell(),wizard);
				dialog.open();
				// The wizard may close without a successful login, so the status is checked again
				// before going on.
				if(!SpectrumSCM_AuthManager.getLoginStatus(name)) return;
			} 
			boolean perms = SpectrumSCM_PermsWrapper.checkExtractPerms(values);
			if(!perms){
				MessageDialog.openError(window.getShell(), "Synchronize Files", "User " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX)+" does not have permissions to extract files");
				return;
			}
		
			IRunnableContext ctx = null;
			ctx = new ProgressMonitorDialog(window.getShell());
			
			// Forked and cancelable: the runnable runs off the UI thread, and any exception it
			// throws arrives here wrapped in an InvocationTargetException.
			ctx.run(true, true, new IRunnableWithProgress(){
				public void run(IProgressMonitor monitor) throws InvocationTargetException,InterruptedException {
					try {
						result = new String();
						extract_result = new String();
						extractErrMsgs = new String();
						Vector files = new Vector();
			
						// With multiple folders, one progress unit stands for each folder;
						// otherwise one 100-unit block covers the whole collection.
						if(folders.size() >1)
							monitor.beginTask("Collecting file information ...",folders.size());
						else
							monitor.beginTask("Collecting file information ...",100);
						
						SolroTor_Server teamserver = SolroTor_CorePlugin.getServerManager().getServer(server);
						IPath temp = null;
						int folderIndx = 0;
						if(flag ==FROM_PROJECT)
							temp = project.getLocation();
						else if(flag == FROM_FOLDER)
							temp = folder.getLocation();
						
						while(true){
							// The local location is turned into a repository path relative to the
							// project mapping.
							String relpath = SolroTor_ServerManager.getRepositoryPath(temp.toOSString(),project);
							// An empty or "." path means the location is the repository root, so
							// files are gathered from every remote directory the server holds.
							if(relpath == null || relpath.length() == 0 || relpath.equals(".")){
								monitor.subTask("Collecting file information ...");
								Object[] ts_folders = teamserver.getFolders();
								for(int i=0; i<ts_folders.length; i++){
									if(ts_folders[i] instanceof SolroTor_RemoteDir){
										Vector res = SpectrumSCM_TreeWrapper.getAllFiles(((SolroTor_RemoteDir)ts_folders[i]).server, ((SolroTor_RemoteDir)ts_folders[i]).fullPath,true);
										files.addAll(res);
									}
								}
							} else {
								Vector res = new Vector();
								try {
									res = SpectrumSCM_TreeWrapper.getAllFiles(values, relpath,true);
								} catch (Exception e){
									String msg = e.getMessage();
									// A missing remote directory or an empty one counts as no
									// files for that location; any other failure aborts the run.
									if(msg.indexOf("Could not locate directory") == -1 && msg.indexOf("No files found") == -1)
										throw e;
								}
								files.addAll(res); 
							}
	
							if(flag == FROM_FOLDER && folders.size() >1){
								monitor.worked(1);
								folderIndx++;
								if(folderIndx >= folders.size()) break;
								// In multi-folder mode only the selected folders were collected.
								temp = ((IFolder)folders.elementAt(folderIndx)).getLocation();
							} else {
								monitor.worked(100);
								break;
							}
						}
		
						int count_outofsync = 0;
						monitor.beginTask("Analyzing project ... please standby ...", files.size());
						String root_dir_str = project.getLocation().toOSString();
						IPath root_dir = new Path(root_dir_str);
						for(int i=0; i<files.size(); i++){
								if(monitor.isCanceled()) return;
								Vector val = (Vector)files.get(i);
								// The prefix depends only on the project root, so it is the same
								// for every file record.
								String relpath = SolroTor_ServerManager.getRepositoryPath(root_dir_str, project);
								// null or "." means the project root is the repository root, so
								// there is no prefix to strip.
								if(relpath == null || relpath.equals("."))
									relpath = "";
								
								// The project's repository prefix is stripped to get a
								// project-relative folder; for example prefix "a/b" and record
								// folder "a/b/src" give "/src", so the file maps to root/src/name.
								String localRP = ((String)val.get(0)).substring(relpath.length());
			
								IPath fullpath = root_dir.append(localRP).append((String)val.get(1));
								String fullpath_str = fullpath.toOSString();
								
								monitor.subTask("Analyzing file "+ fullpath_str.substring(root_dir_str.length()+1));
								monitor.worked(1);	
								File test = fullpath.toFile();
			
								// Repository files with no local copy are not listed as out of
								// sync.
								if(test.exists()){
									String repCRC = (String)val.get(4);
									String type = (String)val.get(3);
									// A BINARY file whose checksum does not match is checked again
									// as ASCII, and the second checksum decides.
									String fileCRC = SpectrumSCM_FileWrapper.getCRC(test.getCanonicalPath(), type);
									// a binary file whose checksum differs is checked again as ASCII
									if(type.equals("BINARY")){
										if(!fileCRC.equals(repCRC)){
											fileCRC = SpectrumSCM_FileWrapper.getCRC(test.getCanonicalPath(), "ASCII");
										}
									}
									String localCRC = fileCRC;
									
									if(!localCRC.equals(repCRC)){
										val.add(fullpath_str);
										outOfSyncFiles.add(val);	
										count_outofsync++;
									}
								}
							}
						
						// Dialogs must run on the UI thread; syncExec blocks the worker until the
						// dialog closes, so option and selectedFiles are set before the next line
						// reads them.
						window.getShell().getDisplay().syncExec(new Runnable() {
							public void run(){
								
								if(outOfSyncFiles.size() == 0){
									MessageDialog.openError(window.getShell(), "Synchronize Files", "There are no out of sync files under the selected resource ");
									return;
								}
								SolroTor_ShowOutOfSyncDialog input = new SolroTor_ShowOutOfSyncDialog(window.getShell(), project, outOfSyncFiles);
								option = input.open();
								selectedFiles = input.getSelectedFiles();
								input.disposeImages();
								
							}
						});
						// Compare (1) has no work to do here; it is handled after the progress
						// dialog closes.
						if(option != 0 && option != 1) return;
						
						if(option == 0){
							if(selectedFiles.size() == 0)
								result += "Nothing to extract";
							else {
								result += "Number of files selected: "+selectedFiles.size();
								monitor.beginTask("Extracting files ... please standby ...", selectedFiles.size());
							}
							for(int i=0; i<selectedFiles.size(); i++){
								// On cancel the project is refreshed so that files already written
								// become visible in the workspace.
								if(monitor.isCanceled()){
									project.refreshLocal(IProject.DEPTH_INFINITE,new NullProgressMonitor());
									break;
								}
								int index = ((Integer)selectedFiles.get(i)).intValue();
								Vector extract = (Vector)outOfSyncFiles.get(index);
								monitor.subTask("Extracting File "+((String)extract.get(5)).substring(root_dir_str.length()+1));
								try {
									// The repository folder (element 0) is extracted to the stored
									// absolute local path (element 5).
									SpectrumSCM_FileWrapper.writeFile(values, (String)extract.get(0), (String)extract.get(5));
									monitor.worked(1);
									count_extract++;
									extract_result += ((String)extract.get(5)).substring(root_dir_str.length()+1)+"\n";
								} catch (Throwable extractErr){
									monitor.worked(1);
									extractErrMsgs += extractErr.getMessage()+"\n";
									extractErrors++;
								}
							}
						}
							
					}catch(Throwable te){
						// Wrapping lets ctx.run pass any failure, including checked ones, to the
						// outer catch.
						throw new InvocationTargetException(te);
					} finally {
						monitor.done();
					}
				}
			});
			
			// Runs on the UI thread after the progress dialog returns, using the fields the worker
			// filled in.
			if(option == 0 || option == 1){
				if(option == 1){
					if (selectedFiles == null || selectedFiles.size() == 0)
						throw new Exception("Nothing to compare");
					
					// Only the first selected file is compared, by handing it to the compare
					// action as a new selection.
					int index = ((Integer)selectedFiles.get(0)).intValue();
					Vector extract = (Vector)outOfSyncFiles.get(index);
					String fullFilePath = (String)extract.get(5);
					IPath fileIPath = new Path(fullFilePath);
					
					// The location maps to a workspace file only when it lies inside the
					// workspace; otherwise compare is skipped.
					IFile selectedFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(fileIPath);
					if (selectedFile != null) {
						StructuredSelection fileSelection = new StructuredSelection(selectedFile);
						SolroTor_CompareWithHeadAction compare = new SolroTor_CompareWithHeadAction();
						compare.setActivePart(null, wbenchpart);						
						compare.selectionChanged(null, fileSelection);
						compare.run(null);
						
					}
				}
				
				if(option == 0){
					if(count_extract >0){
						result += "\nNumber of files extracted: "+count_extract+"\n";
						result += "\nThe following files were extracted successfully:\n"+extract_result;
						// The refresh lets the workspace see files written directly to disk.
						project.refreshLocal(IProject.DEPTH_INFINITE,new NullProgressMonitor());
					}
					if(extractErrors >0){
						result += "\nNumber of files failed: "+extractErrors+"\n";
						result += extractErrMsgs+"\n";
					}
					SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(), "Result", "SolroTor Synchronize Files \nDetails:", result);
					rdialog.open();
					} 
				// Large result data is released so that the reused delegate holds no state between
				// runs.
				extract_result = null;
			    result = null;
				extractErrMsgs = null;
				outOfSyncFiles = null;
				selectedFiles = null;
			}
		} catch (Throwable e) {
			// Failures from the worker arrive wrapped, so the underlying cause is unwrapped before
			// its message is read.
			Throwable te = e;
			if (te instanceof InvocationTargetException) {
				te = ((InvocationTargetException) te).getTargetException();
			}
			// A failure before the dialog set option gets no heading.
			String error = "";
			// The heading reflects the choice made in the dialog, if any.
			if(option == 0){
				error = "Unable to extract files ... \n";
			} else if(option == 1){
				error = "Unable to compare file ... \n";
			}
			if (te instanceof CoreException) {
				error += ((CoreException) te).getStatus().getMessage();
			} else if (te instanceof TeamException) {
				error += ((TeamException) te).getStatus().getMessage();
			} else if (te instanceof OperationCanceledException) {
				error += "Operation canceled by user";
			} else
				error += te.getMessage();
			
			// Partial success is still reported, and the project is refreshed so the extracted
			// files show up, ignoring refresh errors.
			if(option == 0){
				if(count_extract >0){
					error += "\n\nNumber of files selected: "+selectedFiles.size();
					error += "\nNumber of files extracted: "+count_extract;
					error += "\n\nThe following files were extracted successfully:\n"+extract_result;

					try{
						project.refreshLocal(IProject.DEPTH_INFINITE,new NullProgressMonitor());
					} catch (Exception er){}
				}
			}
			// Per-file failures collected before the abort are added to the report.
			if(extractErrors >0){
				error += "\nNumber of files failed: "+extractErrors;
				error += extractErrMsgs+"\n";
			}
			
			// The same result dialog as on success is used, here with the error text.
			SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(), "Result", "SolroTor Synchronize Files\nDetails:", error);
			rdialog.open();
			outOfSyncFiles = null;
			selectedFiles = null;
			error = null;
			extract_result = null;
			result = null;
			extractErrMsgs = null;
		}
		
	}
}
