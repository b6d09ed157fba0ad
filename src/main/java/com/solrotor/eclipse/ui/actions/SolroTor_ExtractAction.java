/*
 * Extracts remote SolroTor files into a workspace project. run identifies the selected element as
 * a server, remote folder or single remote file and builds a login key from its server vector. It
 * then makes sure the user is logged in and may extract, and lets a wizard pick the target
 * project, recursion and whether to strip the project's relative root. A cancellable worker
 * gathers directory and name pairs and maps each to a path under the project. It asks on the UI
 * thread before overwriting read-only files, writes the rest, shows a summary dialog and refreshes
 * the project. The index and result fields carry data between the worker and the UI-thread
 * runnables.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteDir;
import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_ExtractWizard;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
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
 * View action that extracts files from a selected SolroTor server, remote folder or remote
 * file. The files go into a workspace project chosen in a wizard.
 */
public class SolroTor_ExtractAction implements IViewActionDelegate
{
    /**
     * Last structured selection; run uses only its first element.
     */
    private IStructuredSelection selection;
    /**
     * View given to init; its site supplies the workbench window and dialog shell.
     */
    private IViewPart wbenchpart;
    /**
     * Source kinds, stored in flag by run and passed to the extract wizard; the worker branches on
     * them to collect files.
     */
    private final int FROM_SERVER = 1;
    private final int FROM_FOLDER = 2;
    private final int FROM_FILE   = 3;
    /**
     * Overwrite answer written by the UI-thread dialog and read by the worker: 0 Yes, 1 No, 2 Yes
     * To All, 3 No To All. It is a field because the Runnable can't assign a local.
     */
    private int index;
    /**
     * Summary text built by the worker, read by the result dialog runnable, and set back to null
     * once shown.
     */
    private String result;

    public void init(IViewPart view) { wbenchpart = view; } 

    /**
     * Enables the action only for a single selected element; a selection that isn't structured
     * changes nothing.
     */
    public void selectionChanged(IAction act, ISelection selection) 
    {
        if(selection instanceof IStructuredSelection)
        {
            this.selection = (IStructuredSelection)selection;
            if((this.selection.size() == 1) && (act != null))
                act.setEnabled(true);
            else if(act != null)
                act.setEnabled(false);
        }
    }

    public void run(IAction act) 
    {
        if(!selection.isEmpty())
        {
            Object obj = selection.getFirstElement();
            final SolroTor_Server server;
            final SolroTor_RemoteDir folder;
            final SolroTor_RemoteFile file;
            // values is the connection vector read by the SolroTor_Server index constants; folders
            // and files take the one held by their directory.
            final Vector values;
            final int flag;

            if(obj instanceof SolroTor_Server)
            {
                flag = FROM_SERVER;
                server = (SolroTor_Server)obj;
                folder = null;
                file = null;
                values = server.getServerVector();
            }
            else if(obj instanceof SolroTor_RemoteDir)
            {
                flag = FROM_FOLDER;
                folder = (SolroTor_RemoteDir)obj;
                server = null;
                file = null;
                values = folder.server;
            }
            else if(obj instanceof SolroTor_RemoteFile)
            {
                flag = FROM_FILE;
                file = (SolroTor_RemoteFile)obj;
                folder = null;
                server = null;
                values = file.getParent().server;
            }
            else
            {
                // Nothing to extract from any other element.
                flag = -1;
                server = null;
                folder = null;
                file = null;
                values = null;
                return;
            }
            // name is the login key user@host:port, and server_name appends the project and
            // generic entries. For example, user u, host srv, port 7000, project P and generic G
            // give "u@srv:7000 (P->G)".
            String name = (String) values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
            name += (String)(values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX)) + ":" + (String)(values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX));
            final String server_name = name + " " + "(" + (String)values.get(SolroTor_Server.VEC_PROJECT_INDEX) + 
               "->" + (String)values.get(SolroTor_Server.VEC_GENERIC_INDEX) + ")";
            final IWorkbenchWindow shell = wbenchpart.getSite().getWorkbenchWindow();
            try
            {
                // If the user is not logged in, they may open the auth wizard. The status is
                // checked again afterwards, so a declined or failed login ends the action.
                if(!SpectrumSCM_AuthManager.getLoginStatus(name))
                {
                    boolean choice = MessageDialog.openQuestion(shell.getShell(),"Login", "User " + (String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + 
                        " is not currently logged in to: " + name+"\nDo you want to log in ?");
                    if(choice == false)
                        return;
                    else
                    {
                        SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server_name);
                        WizardDialog dialog = new WizardDialog(shell.getShell(),wizard );
                        dialog.open();
                        if(!SpectrumSCM_AuthManager.getLoginStatus(name))
                            return;
                    }
                }

                // Check if user has permissions to extract files
                boolean perms = SpectrumSCM_PermsWrapper.checkExtractPerms(values);
                if(perms == false)
                {
                    MessageDialog.openError(shell.getShell(),"Extract Into Project" , "User " + 
                        (String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " does not have permissions to extract files");
                    return;
                }

                // The wizard receives the source kind; a null project from it below ends the
                // action.
                final SolroTor_ExtractWizard wizard = new SolroTor_ExtractWizard(server_name,flag);
                WizardDialog dialog = new WizardDialog(shell.getShell(),wizard );
                dialog.setPageSize(300,300);
                dialog.open();

                // cancelled ??
                final IProject selection = wizard.getProject();
                if(selection==null)
                    return;

                // Start the extract
                final boolean recurse = wizard.getRecurse();
                final boolean useroot = wizard.useRoot();
                // The project's localroot property gives the remote path prefix that the strip
                // step removes; null or "." means no prefix, so relpath is empty.
                String tmprelpath = selection.getPersistentProperty(new QualifiedName(
                    SolroTor_CorePlugin.Plugin_ID, "localroot"));
                if(tmprelpath == null || tmprelpath.equals(".")) 
                    tmprelpath = "";
                final String relpath = tmprelpath;
                IPath path = new Path(relpath);
                final String pathStr = path.toOSString();
                // With useroot, a folder or file whose remote directory doesn't start with relpath
                // keeps its full path under the project, so the user confirms first. An empty
                // relpath skips the check, and a server source gets no prompt.
                if(useroot && flag == this.FROM_FOLDER)
                {
                    String folderPathStr = folder.fullPath;
                    if(folderPathStr == null || folderPathStr.equals(".")) 
                        folderPathStr = "";
                    IPath folderPath = new Path(folderPathStr);
                    folderPathStr = folderPath.toOSString();
                    if(pathStr != null && pathStr.length() > 0 && 
                        !path.isPrefixOf(folderPath))
                    {
                        if(!MessageDialog.openConfirm(shell.getShell(),"Extract Directory"
                            ,"The selected directory is not part of the relative path " 
                            + "all parent folders will be created.\nDo you want to continue?"))
                            return;
                    }
                }
                else if(useroot && flag == this.FROM_FILE)
                {
                    String folderPathStr = file.getParent().fullPath;
                    if(folderPathStr==null || folderPathStr.equals(".")) 
                        folderPathStr = "";
                    IPath folderPath = new Path(folderPathStr);
                    folderPathStr = folderPath.toOSString();
                    if(pathStr != null && pathStr.length() > 0 && 
                        !path.isPrefixOf(folderPath))
                    {
                        if(!MessageDialog.openConfirm(shell.getShell(),"Extract File",
                            "The selected file is not part of the relative path "
                            + "all parent folders will be created.\nDo you want to continue?"))
                            return;
                    }
                }

                IRunnableContext context = null;
                context = new ProgressMonitorDialog(shell.getShell());
                // Forks off the UI thread with a Cancel button; the worker polls isCanceled
                // between files.
                context.run(true,true, new IRunnableWithProgress()
                {
                    public void run(IProgressMonitor monitor) throws 
                        InvocationTargetException,InterruptedException
                    {
                        try
                        {
                            result = new String("Total number of files: ");
                            monitor.beginTask("Collecting file information ...", 100);
                            // Each entry is a Vector holding the remote directory path, then the
                            // file name.
                            Vector files = new Vector();
                            if(flag == FROM_SERVER)
                            {
                                monitor.subTask("Collecting file information ...");
                                // Only SolroTor_RemoteDir children of the server are walked; each
                                // contributes its files, recursing when the wizard asked for it.
                                Object [] folders = server.getFolders();
                                for(int i=0; i< folders.length; i++)
                                {
                                    if(folders[i] instanceof SolroTor_RemoteDir)
                                    {
                                        Vector res = SpectrumSCM_TreeWrapper.getAllFiles(((SolroTor_RemoteDir)
                                            folders[i]).server, ((SolroTor_RemoteDir)folders[i]).fullPath, recurse);
                                        files.addAll(res); 
                                    }
                                }
                            }
                            else if(flag == FROM_FOLDER)
                            {
                                Vector res = SpectrumSCM_TreeWrapper.getAllFiles(folder.server, folder.fullPath, recurse);
                                files.addAll(res);
                            }
                            else if(flag == FROM_FILE)
                            {
                                // A single file is wrapped in the same two-element shape, using
                                // its parent's full path.
                                Vector val = new Vector();
                                val.add(file.getParent().fullPath);
                                val.add(file.getName());
                                files.add(val); 
                            }

                            monitor.worked(50);
                            boolean all_flag = false;
                            boolean notoall_flag = false;
                            int count_extract = 0;
                            int count_noextract = 0;
                            int count_overwrite = 0;
                            String noextract  = new String("\nThe following files could not be extracted: \n");
                            String overwrite = new String("\nThe following files were not overwritten: \n");

                            monitor.beginTask("Extracting files ... please standby ...", files.size());
                            // Target root is the project's file-system location; every display
                            // path drops this prefix plus one separator.
                            String root_dir_str = selection.getLocation().toOSString();
                            IPath root_dir = new Path(root_dir_str);

                            for(int i=0; i< files.size();i++)
                            {
                                // On cancel the project is refreshed so already written files show
                                // up, and the loop stops; the summary below still reports what was
                                // done.
                                if(monitor.isCanceled())
                                {
                                    selection.refreshLocal(IProject.DEPTH_INFINITE,new NullProgressMonitor());
                                    break;
                                }
                                Vector val = (Vector)files.get(i);
                                String localRP = (String)val.get(0); 
                                // Removes the leading segments of the relative root from the
                                // remote directory so files land relative to the project, as long
                                // as whole segments match in order. Example, with "/" as the
                                // separator: relpath "a/b" and localRP "a/b/c" give "/b/c", then
                                // "b/c", then "/c", so the target is <project>/c/<name>; "ab/c"
                                // keeps <project>/ab/c/<name>.
                                if(useroot)
                                {
                                    IPath path = new Path(relpath);
                                    for(int j=0; j<path.segmentCount(); j++)
                                    {
                                        String tmpDir = path.segment(j);
                                        if(localRP.startsWith(File.separator))
                                            localRP = localRP.substring(1);
                                        if(localRP.equals(tmpDir) || localRP.startsWith(tmpDir + File.separator))
                                            localRP = localRP.substring(tmpDir.length());
                                        else
                                            break;
                                    }
                                }
                                // Target is the project location, then the possibly stripped
                                // directory, then the file name.
                                IPath fullpath = root_dir.append(localRP).append((String)val.get(1));
                                String fullpath_str = fullpath.toOSString();
                                monitor.subTask("Extracting file " + 
                                    fullpath_str.substring(root_dir_str.length()+1));
                                monitor.worked(1); 
                                File test = fullpath.toFile();
                                // An existing writable file is never overwritten; it is listed as
                                // not extracted. Only existing read-only files reach the overwrite
                                // question.
                                if(test.exists() && test.canWrite())
                                {
                                    noextract += fullpath_str.substring(root_dir_str.length() + 1) +
                                        " - File exists and is writable \n";
                                    count_noextract++;
                                }
                                else
                                {
                                    // Asks unless Yes To All was chosen; after No To All, index is
                                    // set to 3 without asking.
                                    if(test.exists() && !all_flag)
                                    {
                                        if(notoall_flag)
                                            index = 3;
                                        else
                                        {
                                            // syncExec runs the dialog on the UI thread and blocks
                                            // the worker until it is answered, so index is set
                                            // before it is read.
                                            shell.getShell().getDisplay().syncExec(new Runnable()
                                            {
                                                public void run()
                                                {

                                                    String [] options = {"Yes", "No", "Yes To All", "No To All"};
                                                    MessageDialog dialog = new MessageDialog(shell.getShell(), 
                                                        "Extract Files", null, "File: " + fullpath.toOSString() +
                                                        " exists ... Overwrite ??",MessageDialog.QUESTION,options,0);
                                                    index = dialog.open();
                                                }
                                            });
                                        }

                                        // Yes and Yes To All write the file; No, No To All or a
                                        // closed dialog skip it and list it as not overwritten.
                                        // Yes To All stops later prompts.
                                        if(index != 0 && index != 2)
                                        {
                                            overwrite += fullpath_str.substring(root_dir_str.length() + 1) + "\n";
                                            count_overwrite++;
                                            if(index == 3)
                                                notoall_flag = true;
                                            continue;
                                        }
                                        else if(index == 2)
                                            all_flag = true;
                                    }
                                    try
                                    {
                                        // Writes using the unstripped remote directory, since
                                        // stripping only affects the local target.
                                        SpectrumSCM_FileWrapper.writeFile(values,(String)val.get(0), fullpath.toOSString());
                                        count_extract++;
                                    }
                                    catch(Exception e)
                                    {
                                        // Only the inadequate-permissions error is tolerated and
                                        // listed; any other error aborts the whole extract and
                                        // reaches the error dialog in run.
                                        if(e.getMessage() == null || (e.getMessage()).indexOf("Inadequate permissions to view file") == -1)
                                            throw e;
                                        else
                                        {
                                            noextract += fullpath_str.substring(
                                                root_dir_str.length()+1) + " - Inadequate permissions to view file\n";
                                            count_noextract++;
                                        }
                                    }
                                }
                            }
                            // Example: 3 files with 2 written and 1 declined give "Total number of
                            // files: 3", "2 files were successfully extracted", "1 file was not
                            // overwritten", then the list of files not overwritten.
                            result += files.size() + "\n";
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
                            if(count_overwrite != 0)
                            {
                                if(count_overwrite == 1)
                                    result += count_overwrite + " file was not overwritten \n";
                                else
                                    result += count_overwrite + " files were not overwritten \n";
                            }
                            if(count_noextract != 0)
                                result += noextract;
                            if(count_overwrite != 0)
                                result += overwrite;
                            // The result dialog must open on the UI thread; syncExec waits until
                            // it is closed before result is cleared.
                            shell.getShell().getDisplay().syncExec(new Runnable()
                            {
                                public void run()
                                {
                                    SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(shell.getShell(),
                                        "Result", "SolroTor Extract Files Into Project" + "\nDetails:", result);
                                    rdialog.open();
                                }
                            });
                            result = null;
                            // Refreshes the whole project so the workspace sees the extracted
                            // files.
                            selection.refreshLocal(IProject.DEPTH_INFINITE, new NullProgressMonitor());
                        }
                        catch(Throwable te){ throw new InvocationTargetException(te); }
                        finally{ monitor.done(); }
                    }
                }
                );
            }
            catch(Throwable e)
            {
                // Unwraps the worker's exception. Core and team exceptions show their status
                // message, cancellation shows fixed text, and anything else shows its toString.
                Throwable e1 = e;
                if(e1 instanceof InvocationTargetException)
                    e1 = ((InvocationTargetException)e1).getTargetException();
                if(e1 instanceof CoreException)
                    MessageDialog.openError(shell.getShell(),"Unable to extract", ((CoreException)e1).getStatus().getMessage());
                else if(e1 instanceof TeamException)
                    MessageDialog.openError(shell.getShell(),"Unable to extract", ((TeamException)e1).getStatus().getMessage());
                else if(e1 instanceof OperationCanceledException)
                    MessageDialog.openError(shell.getShell(),"Unable to extract", "Operation canceled by user");
                else
                    MessageDialog.openError(shell.getShell(),"Unable to extract", e1.toString());
            }
        }
    }
}
