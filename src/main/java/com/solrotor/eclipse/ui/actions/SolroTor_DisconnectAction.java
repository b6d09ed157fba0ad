/*
 * Disconnects one selected workspace project from the SolroTor server manager inside a progress
 * dialog. selectionChanged stores the selection and enables the action only for a single element.
 * run resolves that element to an IProject. A worker runnable then scans the project tree for
 * files whose status property marks them checked out, calls disconnectProject, and refreshes the
 * decorator and the workspace. Any failure is unwrapped and shown in a dialog offering Force
 * Disconnect, which reruns the whole operation with checked-out markers cleared instead of
 * reported.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Menu action that disconnects the one selected project from SolroTor. It refuses while any
 * file under the project is checked out, unless the user chooses Force Disconnect.
 */
public class SolroTor_DisconnectAction implements IObjectActionDelegate
{
    /**
     * Part recorded by setActivePart; run takes the workbench window, and so the dialog parent
     * shell, from its site.
     */
    private IWorkbenchPart wbenchpart;
    /**
     * Latest structured selection; run reads only its first element.
     */
    private IStructuredSelection selection;

    public void setActivePart(IAction act, IWorkbenchPart part) 
    {
        wbenchpart = part;
    }

    /**
     * Enables the action only when exactly one element is selected; a selection that isn't
     * structured leaves both the stored selection and the enabled state as they were.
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

    /**
     * Each pass of the loop below runs the disconnect once. Success ends it, and a failure ends it
     * unless the user picks Force Disconnect, which sets forceOption and repeats the pass.
     */
    public void run(IAction act) 
    {
        if(!selection.isEmpty())
        {
            IResource res;
            Object obj = selection.getFirstElement();
            boolean forceOption = false;
            // A project is used as is; other elements are adapted to IResource, and anything that
            // doesn't resolve to a project ends the action without a message.
            if(obj == null || obj instanceof IProject)
                res = (IResource)obj;
            else
            {
                res = ((IAdaptable)obj).getAdapter(IResource.class);
                if(res == null || !(res instanceof IProject)) 
                    return;
            }
            final IProject proj = (IProject)res;

            IWorkbenchWindow shell = wbenchpart.getSite().getWorkbenchWindow();
            while(true)
            {
            try
            {
                // The anonymous runnable can only capture a final local, so the current force
                // choice is copied fresh on each pass.
                final boolean forceOptionLocal = forceOption;
                IRunnableContext context = null;
                context = new ProgressMonitorDialog(shell.getShell());
                // Forks the work off the UI thread with no Cancel button; exceptions from the
                // runnable come back wrapped in InvocationTargetException.
                context.run(true,false,new IRunnableWithProgress()
                {
                    public void run(IProgressMonitor monitor) throws InvocationTargetException
                    {
                        try
                        {
                            monitor.beginTask("Disconnecting ... please standby ",7);
                            monitor.subTask("Checking project members .... ");
                            // This monitor shows the status of the task
                            monitor.worked(1);
                            // check to see if any files under proj are checked out
                            // If any files are checked out, then stop the disconnect and return
                            String result = checkMembers(proj, new SubProgressMonitor(monitor,2)); 
                            // A non-null result is the project-relative path of the first
                            // checked-out file found; throwing here skips the disconnect and puts
                            // this text in the failure dialog.
                            if(result != null)
                            {
                                throw new Exception(
                                    "Project " + proj.getName() + " has checked-out files under it\n" +
                                    "(e.g. " + result + ")\n" +
                                    "and cannot be disconnected. Checkin all the files before attempting to \n" +
                                    "disconnect the project.");
                            }
                            monitor.worked(3);
                            monitor.subTask("Unsharing project resources ...");
                            // Reached only when no checked-out file was reported, either because
                            // none exist or because force mode cleared their markers.
                            SolroTor_CorePlugin.getServerManager().disconnectProject(proj, new SubProgressMonitor(monitor,2)); 
                            monitor.worked(5);
                            monitor.subTask("Refreshing project ...");
                            // The decorator can be null, so check it first. Refreshing it lets
                            // labels drop their SolroTor state.
                            if(SolroTor_Decorator.getDecorator() != null)
                                 SolroTor_Decorator.getDecorator().refresh();
                            // Refreshes the whole project tree so the workspace reflects the
                            // disconnected state.
                            proj.refreshLocal(IProject.DEPTH_INFINITE,monitor); 
                            monitor.worked(7);
                        }
                        catch(Exception te){ throw new InvocationTargetException(te); }
                        finally{ monitor.done(); }
                    }

                    // Walks the container depth first, recursing into folders. Without force it
                    // returns the path of the first file whose status property equals
                    // CHECKED_OUT_TAG. With force it clears that property on each such file and
                    // keeps going, so it ends with null. Files without the property are skipped.
                    public String checkMembers(IContainer res, IProgressMonitor monitor) throws CoreException
                    {
                        try
                        {
                            IResource[] members = res.members();

                            for(int i=0;i<members.length;i++) 
                            {
                                if(members[i] instanceof IFolder)
                                {
                                    String result = checkMembers((IFolder)members[i], monitor);
                                    if(result != null)
                                        return result;
                                }
                                else if(members[i] instanceof IFile)
                                {

                                    if(members[i].getPersistentProperty(SolroTor_Constants.
                                        STATUS_QUALIFIED_NAME) != null)
                                    {
                                        if((members[i].getPersistentProperty(SolroTor_Constants.
                                            STATUS_QUALIFIED_NAME)).equals(SolroTor_Constants.CHECKED_OUT_TAG))
                                        {
                                            if(!forceOptionLocal)
                                                return((members[i]).getProjectRelativePath().toString());
                                            else
                                                members[i].setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME,
                                                null); 
                                        }
                                    }
                                }
                            }
                        }
                        catch(CoreException ce)
                        {
                            throw ce;
                        }
                        return null;
                    }
                });
                break;
            }
            catch(Throwable e)
            {
                // Unwraps the runnable's exception so the dialog shows the underlying message,
                // such as the checked-out text built above.
                Throwable e1 = e;
                if(e1 instanceof InvocationTargetException)
                    e1 = ((InvocationTargetException)e1).getTargetException();
                String msg = e1.getMessage();
                String[] options = {"Ok", "Force Disconnect"};
                MessageDialog md = new MessageDialog(shell.getShell(), "Unable to disconnect",null,msg,MessageDialog.ERROR,options,0);
                int returnCode = md.open();
                // Button index 1 is Force Disconnect; any other result, including Ok, ends the
                // loop. The force choice is offered for every failure, not only for checked-out
                // files.
                if(returnCode == 1)
                    forceOption = true;
                else
                    break;
            }
            }
        }
    }
}
