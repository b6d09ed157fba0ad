/*
 * Handles a view action that extracts one selected remote folder into a new workspace project with
 * the same name. run first makes sure the user in the folder's server vector is logged in,
 * offering the auth wizard if not, and has extract permission. It then creates the project and
 * passes the file transfer to a cancelable ProgressMonitorDialog job. The job lists the remote
 * files, writes each one under the project directory and builds a text summary in the result
 * field. It shows that summary on the UI thread, then opens, refreshes and connects the project to
 * the server, and one outer catch unwraps any failure and shows it in an error dialog.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;
import scm.eclipse.wrappers.SpectrumSCM_PermsWrapper;
import scm.eclipse.wrappers.SpectrumSCM_TreeWrapper;

/**
 * <code>ExtractAsAction</code> performs the following tasks:
 * Checks for permissions and valid login status to extract files.
 * Calls the wrapper to extract target files to the workspace.
 * Connects the selected SolroTor_RemoteDir resource to the workspace project.
 * Issues alerts and errors in case of problems.
 */

public class SolroTor_ExtractAsAction implements IViewActionDelegate
{
	/**
	 * Last structured selection seen by selectionChanged; run reads it, so run relies on
	 * selectionChanged having been called first.
	 */
	private IStructuredSelection selection;
	private IViewPart wbenchpart;
    /**
     * Summary text shared between the worker job and the UI-thread runnable that displays it; it
     * is cleared once the result dialog returns.
     */
    private String result;

	public void init(IViewPart wbench)
	{
		this.wbenchpart = wbench;
	}

	public void selectionChanged(IAction action, ISelection inselection)
	{
		// Non-structured selections are ignored, leaving the previous selection and the action's
		// enablement as they were.
		if (inselection instanceof IStructuredSelection)
		{
			selection = (IStructuredSelection)inselection;
			// The action is enabled only for exactly one selected element, since run acts on the
			// first element alone.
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
			Object obj = selection.getFirstElement();
            // Anything other than a remote folder makes the action do nothing.
            if(!(obj instanceof SolroTor_RemoteDir))
                return;
            final SolroTor_RemoteDir folder = (SolroTor_RemoteDir)obj;
            Vector values = folder.server;
			// The login key has the form user@host:port, e.g. user bob, host srv and port 1234
			// give bob@srv:1234; server_name adds the project and generic entries in parentheses
			// for the wizard.
			String name = (String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
			name += (String)values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + (String)values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
			String server_name = name + " ("+(String)values.get(SolroTor_Server.VEC_PROJECT_INDEX) + "->"+(String)values.get(SolroTor_Server.VEC_GENERIC_INDEX)+")";
			final IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();
			try
			{
				if (!SpectrumSCM_AuthManager.getLoginStatus(name))  // not logged in
				{
					boolean choice = MessageDialog.openQuestion(window.getShell(),"Login","User "+ (String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: "+ name + "\nDo you want to log in ?");
					if (choice)
					{
						SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server_name);
						WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
						dialog.open();
						// The wizard can be closed without logging in, so the status is checked
						// again after the dialog returns and extraction stops if the user is still
						// logged out.
						if(!SpectrumSCM_AuthManager.getLoginStatus(name))
							return;
					}
					else // don't login
						return;
				}
				boolean perms = SpectrumSCM_PermsWrapper.checkExtractPerms(values);
				if(!perms) // no extract permissions
				{
					MessageDialog.openError(window.getShell(),"Extract As Project","User "+ (String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " does not have permissions to extract files");
					return;
				}
                String dirName = folder.getName();
                // The project is named after the remote folder, and an existing project of that
                // name is refused so none of its files are overwritten.
                IProject newProj = ResourcesPlugin.getWorkspace().getRoot().getProject(dirName);
                if(newProj.exists())
                {
					MessageDialog.openError(window.getShell(),"Extract As Project","A project named "+ dirName + " already exists in the workspace");
					return;
				}
                // The project is created here, before any file is fetched, so a later failure
                // leaves it in the workspace.
                newProj.create(new NullProgressMonitor());
                IFile projFile = newProj.getFile(".project");
                if(projFile.exists())
                    SolroTor_FileStorage.setReadOnly(projFile,true);    
                // The anonymous runnable needs a final local copy; inside this block it shadows
                // the selection field.
                final IProject selection = newProj;
                if(selection != null)
                {
                    IRunnableContext context = null;
                    context = new ProgressMonitorDialog(window.getShell());
                    // Forked and cancelable: the transfer runs off the UI thread, and pressing
                    // cancel sets the monitor flag that the loop below checks.
                    context.run(true, true, new IRunnableWithProgress()
                    {
                        public void run( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException
                        {
							try
							{
                                result = new String("Total number of files: ");
                            	monitor.beginTask("Collecting file information ...",50);
								Vector files = new Vector();
								// Each element is a Vector holding a remote directory path and a
								// file name, gathered recursively under the folder's full path.
								Vector res = SpectrumSCM_TreeWrapper.getAllFiles(folder.server,folder.fullPath, true);
                                files.addAll(res);
								monitor.worked(50);
								int count_extract = 0;
								int count_noextract = 0;
								String noextract = new String("\nThe following files could not be extracted: \n");
                                monitor.beginTask("Extracting files ... please standby ...",files.size());
                                IPath proj_dir = selection.getLocation();
                                IPath root_dir = selection.getLocation();
                                // root_dir is the directory that contains the project, so a
                                // relative path beginning with the folder name lands inside the
                                // project.
                                root_dir = root_dir.removeLastSegments(1);
                                root_dir = root_dir.removeTrailingSeparator();
                                String root_dir_str = root_dir.toOSString();
                                String parentPath = null;
                                // A folder with no parent leaves parentPath null, and remote paths
                                // are then appended whole.
                                if(folder.getParent() != null)
                                    parentPath = folder.getParent().fullPath;
								for ( int i = 0; i < files.size(); i++ )
                                {
                                    // On cancel the loop stops after a refresh, but the summary,
                                    // dialog, open and project connection below still run for the
                                    // files already written.
                                    if(monitor.isCanceled())
                                    {
                                        selection.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
                                        break;
                                    }
									Vector val = (Vector)files.get(i); // Vector(path,file_name)
                                    String relPath = (String)val.get(0);
                                    if(parentPath != null)
                                    {
                                        // Strips the parent path and its separator, e.g. parent /a
                                        // and path /a/proj/src give begin 3 and relPath proj/src,
                                        // which with root /ws yields /ws/proj/src/<name>.
                                        int begin = parentPath.length()+1;
                                        relPath = ((String)val.get(0)).substring(begin); // get relative path
                                    }
                                    IPath fullpath = root_dir.append(relPath).append((String)val.get(1));
                                    // A target whose path does not fall under the project
                                    // directory is not written and is listed as an invalid path
                                    // instead.
                                    if(!proj_dir.isPrefixOf(fullpath))
                                    {
                                        noextract += relPath + "/" + (String)val.get(1) + " - Invalid file path\n";
                                        count_noextract++;
                                        monitor.worked(1);
                                        continue;
                                    }
                                    String fullpath_str = fullpath.toOSString();
                                    monitor.subTask("Extracting file "+fullpath_str.substring(root_dir_str.length()+1));
                                    monitor.worked(1);
									try
									{
										SpectrumSCM_FileWrapper.writeFile(values, (String)val.get(0), fullpath.toOSString());
										count_extract++;
									}
									catch(Exception e)
									{
										// Only a permission-denied message is tolerated per file;
										// any other exception ends the job and reaches the outer
										// error dialog through InvocationTargetException.
										if(e.getMessage() != null && e.getMessage().indexOf("Inadequate permissions to view file")!=-1)
										{
											noextract += fullpath_str.substring(root_dir_str.length()+1) + " - Inadequate permissions to view file\n";
											count_noextract++;
										}
										else // throw unexpected exception
											throw e;
									}
								}
								// Example summary: 3 files with 2 written and 1 refused give the
								// total line, "2 files were successfully extracted", "1 file could
								// not be extracted" and then the list of refused files.
								result += files.size()+"\n";
								if(files.size() == 0)
								{
                                    monitor.worked(100);
									result += "Nothing to extract \n";
								}
								if(count_extract != 0)
								{
									if(count_extract == 1)
										result += "File successfully extracted \n";
									else
										result += count_extract + " files were successfully extracted \n";
								}
								if(count_noextract != 0)
								{
									if(count_noextract == 1)
										result += count_noextract + " file could not be extracted \n";
									else
										result += count_noextract + " files could not be extracted \n";
								}
								if(count_noextract != 0)
								{
									result += noextract;
								}
								// syncExec blocks until the dialog is closed, so result is still
								// set while the dialog reads it and is cleared only afterwards.
								window.getShell().getDisplay().syncExec(new Runnable()
								{								               	
									public void run()
									{
										SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(window.getShell(),"Result", "SolroTor Extract Files As Project\nDetails:", result);
										rdialog.open();
									}
								});
                                noextract = null;
                                result = null; 
                                // The project is opened and refreshed so the workspace picks up
                                // the files written straight to disk.
                                selection.open(new NullProgressMonitor());
                                // links local root to the imported extracted dir
                                selection.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
                                // Shares the project with the server, the remote folder path as its
                                // local root. This is reached only when every step above completed
                                // without throwing.
                                SolroTor_CorePlugin.getServerManager().connectProject(selection, SolroTor_ServerManager.buildName(values), folder.fullPath);
							}
                            catch(Throwable te)
                            {
                                // Every throwable is wrapped so that context.run rethrows it to
                                // the outer catch.
                                throw new InvocationTargetException(te);
                            }
                            finally
                            {
                                monitor.done();
                            }
                        }	
                    });
                }
            }
            catch(Throwable failure)
            {
                // Job failures arrive wrapped in InvocationTargetException and are unwrapped so
                // the message of the real cause is shown.
                Throwable t = failure;
                if(t instanceof InvocationTargetException)
					t = ((InvocationTargetException)t).getTargetException();
                if(t instanceof CoreException)
					MessageDialog.openError(window.getShell(), "Unable to extract", ((CoreException)t).getStatus().getMessage());
				else if(t instanceof TeamException)
					MessageDialog.openError(window.getShell(), "Unable to extract", ((TeamException)t).getStatus().getMessage());
				else if(t instanceof OperationCanceledException)
					MessageDialog.openError(window.getShell(), "Unable to extract", "Operation canceled by user");
				else
					MessageDialog.openError(window.getShell(), "Unable to extract", t.toString());
			}
		}
	}
}
