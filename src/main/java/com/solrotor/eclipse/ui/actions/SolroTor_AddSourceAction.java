package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AddWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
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
 * The action for adding a file to a CR
 */
public class SolroTor_AddSourceAction implements IObjectActionDelegate {
    // Store the active selection
    private IStructuredSelection selection;

    // Store the (parent) active part
    private IWorkbenchPart wbenchpart;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(IAction,
     *      IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart part) {
        // run takes the window shell from this part, so it relies on this call having been made
        // first.
        wbenchpart = part;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(IAction,
     *      ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        // Get the selection
        if (selection instanceof IStructuredSelection) {
            // Selections that are not structured leave both the stored selection and the
            // enablement as they were.
            this.selection = (IStructuredSelection) selection;

            // Only enable if a single element is selected
            if ((this.selection.size() == 1) && (action != null)) {
                action.setEnabled(true);
            } else if (action != null) {
                action.setEnabled(false);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#run(IAction)
     */
    public void run(IAction action) {
        // Make sure the selection isn't empty
        if (selection.isEmpty()) {
            return;
        }

        // Get file
        Object obj = selection.getFirstElement();
        if ((obj != null) && !(obj instanceof IFile)) {
            // Elements that are not files are cast to IAdaptable and adapted to IResource.
            obj = ((IAdaptable) obj).getAdapter(IResource.class);

            if ((obj == null) || !(obj instanceof IFile)) {
                // Folders and projects adapt to IResource but are not files, so they end the
                // action silently.
                return;
            }
        }

        // Convert the selection to a file
        final IFile file = (IFile) obj;
        IWorkbenchWindow window = wbenchpart.getSite().getWorkbenchWindow();

        // Check to see if this is a linked file
        if (SolroTor_FileRelated.isFileLinked(file)) {
            // Linked files are rejected before any provider, server or login work is done.
            ErrorDialog.openError(window.getShell(),
                    "Unable to add linked resources to the repository", null,
                    new Status(IStatus.ERROR, "com.solrotor.eclipse.ui",
                            -6, "Linked resource selected: " + file.getName(),
                            null));

            return;
        }

        // Get the associated provider
        RepositoryProvider provider = RepositoryProvider.getProvider(file.getProject());

        // Make sure the project is associated
        if (provider == null) {
            // Projects that are not shared end the action without a message.
            return;
        }

        // Only works on SolroTor projects
        if (!provider.getID().equals(SolroTor_RepositoryProvider.ID)) {
            // Projects shared with another team provider are skipped silently.
            return;
        }

        // Everything below, including failures rethrown from the progress runnable, is reported by
        // the catch at the end.
        try {
            // Get the server of the resource being committed
            // from the properties
            final String server = file.getProject()
                    .getPersistentProperty(new QualifiedName(
                            SolroTor_CorePlugin.Plugin_ID, "server"));

            // Make sure server exists
            if (!SolroTor_CorePlugin.getServerManager().checkName(server)) {
                // The server name comes from the project's persistent "server" property. An
                // unknown name stops here.
                ErrorDialog.openError(window.getShell(), "Unable to add file",
                        null, new Status(IStatus.ERROR,
                                "com.solrotor.eclipse.ui", -6,
                                "Server does not exist", null));
                return;
            }

            Vector values = SolroTor_CorePlugin.getServerManager()
                    .getServer(server).getServerVector();
            // Same login key as in the CR actions: entry 2, "@", entry 0, ":", entry 1, e.g.
            // "c@a:b".
            String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
            name += values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);

            // Checks to see if the user is authenticated,
            // prompts the user accordingly
            if (!SpectrumSCM_AuthManager.getLoginStatus(name)) {
                boolean choice = MessageDialog.openQuestion(
                        window.getShell(), "Login", "User "
                                + values.get(SolroTor_Server.VEC_USER_NAME_INDEX)
                                + " is not currently logged in to: "
                                + name
                                + "\nDo you want to log in ?");
                if (!choice)
                    return;

                // Attempts to log in here
                SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(
                        server);
                // The login wizard gets the configured server name here, not the display string
                // the CR actions use.
                WizardDialog dialog = new WizardDialog(window.getShell(),
                        wizard);

                // The result of open is ignored. The login state is rechecked below.
                dialog.open();

                // Make sure the login was successful
                if (!SpectrumSCM_AuthManager.getLoginStatus(name))
                    return;
            }

            // Check to see if the file has been changed, if so,
            // prompt the user to confirm
            IEditorPart editor = SolroTor_UIPlugin.isSaveRequired(file);
            if (editor != null) {
                // Only asked when an editor reports unsaved changes. Answering no skips the save
                // but still continues with the add.
                boolean saveFlag = MessageDialog.openQuestion(window.getShell(),
                        "Save File", "'" + file.getName()
                                + "' has been modified. Save changes ?");
                if (saveFlag) {
                    // Saved on the UI thread before the transfer starts.
                    editor.doSave(new NullProgressMonitor());
                }
            }

            // Get the selection of the CRView
            SolroTor_CRView crView = (SolroTor_CRView) SolroTor_UIPlugin.getUIPlugin()
                    .getListener("CR_VIEW");
            // Stays null when no CR view is registered, and the wizard then receives a null
            // selection.
            Object sel = null;

            if (crView != null) {
                sel = crView.getViewSite().getSelectionProvider()
                        .getSelection();
            }

            // Open the wizard for the user to select the CR name

            final SolroTor_AddWizard wizard = new SolroTor_AddWizard(
                    server, (ISelection) sel);
            WizardDialog dialog = new WizardDialog(
                    SolroTor_UIPlugin.getActiveShell(), wizard);
            // Fixed page size for the CR selection wizard.
            dialog.setPageSize(250, 300);
            dialog.open();

            // If the user does not apply actions, don't do anything
            final SolroTor_CR cr = wizard.getCR();
            if (cr == null) {
                // With no CR returned by the wizard, nothing is transferred and the file is left
                // untouched.
                return;
            }
            
            // Final, like server, file and cr, because the anonymous runnable captures it.
            final Vector commonGens = wizard.getCommonGenerics();

            // Open a ProgressMonitorDialog to handle the addSource
            // message and display an information message box upon
            // success
            IRunnableContext context = null;
           
            context = new ProgressMonitorDialog(window.getShell());
            // fork is true, so the transfer runs off the UI thread. cancelable is false, so it
            // cannot be stopped. run returns only when the transfer has finished.
            context.run(true, false, new IRunnableWithProgress() {
                /*
                 * (non-Javadoc)
                 * 
                 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(IProgressMonitor)
                 */
                public void run(IProgressMonitor monitor)
                        throws InvocationTargetException {
                    try {
                        // Issue the addFile with progress taken
                        monitor.beginTask(
                                "Transferring source to repository ... please standby",
                                5);

                        // Add the file
                        monitor.worked(2);
                        SolroTor_FileRelated.addSource(server, file, cr
                                .getName(), commonGens,
                                new SubProgressMonitor(monitor, 2));
                        monitor.worked(4);

                    } catch (Exception te) {
                        // run may throw only InvocationTargetException, so every failure is
                        // wrapped. The outer catch unwraps it.
                        throw new InvocationTargetException(te);
                    } finally {

                        // Always called, so the progress dialog closes on failure too.
                        monitor.done();
                    }
                }
            });

            // Set the file to readonly
            SolroTor_FileStorage.setReadOnly(file, true);

            // Refresh the workspace
            file.refreshLocal(IResource.DEPTH_ZERO, null);

            // Inform the user of the successful add
            MessageDialog.openInformation(
                    SolroTor_UIPlugin.getActiveShell(), "Add Source",
                    "File " + file.getName()
                            + " successfully added to repository");

            // Synch the UI
            SolroTor_ServerView sv = (SolroTor_ServerView) SolroTor_UIPlugin.getUIPlugin()
                    .getListener("SERVER_VIEW");
            if (sv != null) {
                // The server view is refreshed only when it is registered.
                sv.addNotify();
            }
        } catch (Throwable e) {
            // Catch the exception
            Throwable e1 = e;
            if (e instanceof InvocationTargetException) {
                // The wrapped cause is unwrapped so the dialog shows the real failure.
                e1 = ((InvocationTargetException) e).getTargetException();
            }

            // Core exceptions supply their own status. Anything else gets a status with code -6
            // and the throwable as its cause.
            if (e1 instanceof CoreException) {
                ErrorDialog.openError(window.getShell(), "Unable to add file",
                        null, ((CoreException) e1).getStatus());
            } else if (e1 instanceof TeamException) {
                ErrorDialog.openError(window.getShell(), "Unable to add file",
                        null, ((TeamException) e1).getStatus());
            } else {
                ErrorDialog.openError(window.getShell(), "Unable to add file",
                        null, new Status(IStatus.ERROR,
                                "com.solrotor.eclipse.ui", -6,
                                e1.toString() + ": " + e1.getMessage(), e1));
            }
        }

    }
}
