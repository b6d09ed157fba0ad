/*
 * Generates an HTML report for the selected CR and shows it either in an external viewer program
 * or in an external workbench browser. selectionChanged keeps the latest structured selection and
 * enables the action only for exactly one element, and run reads that stored selection. run builds
 * a login key from the CR's server vector, offers the login wizard when the auth manager reports
 * no login, then asks the CR wrapper for the report. Both display paths run inside a
 * ProgressMonitorDialog, and their failures are wrapped in InvocationTargetException and unwrapped
 * by the outer catch into a single error dialog.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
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
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

/**
 * This action generates a report for a given CR and displays it in the
 * configured report viewer or in an external browser
 */
public class SolroTor_CRReportAction implements IViewActionDelegate {
    // Store the active selection
    private IStructuredSelection selection;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IViewActionDelegate#init(IViewPart)
     */
    public void init(IViewPart view) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(IAction,
     *      ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        // Enable only for a single selected element
        if (selection instanceof IStructuredSelection) {
            // The selection is stored whatever its size, so run sees the last structured
            // selection; a selection that is not structured leaves the previous one in place.
            this.selection = (IStructuredSelection) selection;
            // When action is null, only the selection is stored and enablement is left unchanged.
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
        // Make sure selection is non-empty
        if (selection.isEmpty()) {
            // An empty selection ends the action quietly, with no dialog.
            return;
        }
        // The cast requires the element to be a SolroTor_CR, and it sits outside the try, so a
        // wrong element type never reaches the error dialog below.
        final SolroTor_CR cr = (SolroTor_CR) selection.getFirstElement();
        Vector<String> values = cr.getServer();
        // The login key has the form user@host:port, for example "dev@scm1:8000", and is what the
        // auth manager is queried with.
        String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
        name += values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
        // The wizard label adds project and generic to the key, for example "dev@scm1:8000
        // (Proj->Main)", while the login checks still use the shorter key.
        String server_name = name + " (" + values.get(SolroTor_Server.VEC_PROJECT_INDEX) + "->" + values.get(SolroTor_Server.VEC_GENERIC_INDEX) + ")";
        
        try {
            // Checks to see if the user is authenticated,
            // prompts the user accordingly
            if(!SpectrumSCM_AuthManager.getLoginStatus(name)) {
                boolean choice = MessageDialog.openQuestion(SolroTor_UIPlugin.getActiveShell(),
                        "Login", "User " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: " +
                        name + "\nDo you want to log in ?");
                // Declining the login prompt returns without any message.
                if(!choice)
                    return;

                // Attempts to log in here
                SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server_name);
                WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wizard);

                // The dialog's return code is not read; the auth manager is asked again, so both a
                // cancelled and a failed login stop the action quietly.
                dialog.open();

                // Make sure the login was successful
                if(!SpectrumSCM_AuthManager.getLoginStatus(name)) 
                    return;
            }
            
            // Get the name of the viewer
            final String viewer = SolroTor_UIPlugin.getUIPlugin().getReportViewer();

            // Store commands for the report
            final Vector<String> args = new Vector<String>();
            // The report arguments are the project first and then the CR name, in that order.
            args.add(values.get(SolroTor_Server.VEC_PROJECT_INDEX));
            args.add(cr.getName());

            // If a viewer has been specified, launch it
            if ((viewer != null) && (viewer.length() != 0)) {
                // Display the report in the configured external viewer
                IWorkbenchWindow window = SolroTor_UIPlugin.getUIPlugin().getWorkbench()
                        .getActiveWorkbenchWindow();
                IRunnableContext context = null;
               
                // Each branch creates its own progress dialog on the active workbench window's
                // shell.
                context = new ProgressMonitorDialog(window.getShell());
                // With fork true, the runnable runs on a worker thread, and with cancelable false,
                // the user cannot stop it.
                context.run(true, false, new IRunnableWithProgress() {
                    /*
                     * (non-Javadoc)
                     * 
                     * @see org.eclipse.jface.operation.IRunnableWithProgress#run(IProgressMonitor)
                     */
                    public void run(IProgressMonitor monitor)
                            throws InvocationTargetException {
                        try {
                            // Progress is reported as fixed steps around the report call rather
                            // than being measured from the work itself.
                            monitor.beginTask(
                                    "Generating CR Report ... please standby", 4);
                            // Create the report
                            monitor.worked(2);

                            monitor.worked(3);
                            // The report is produced from the CR's server vector and the two
                            // arguments, and it comes back as HTML text that is then written to
                            // disk.
                            String cr_html = SpectrumSCM_CRWrapper.runReport(cr.getServer(),args);
                            
                            // createTempFile picks a unique name in the default temp directory,
                            // such as ReportOutput12345.html, so concurrent reports do not
                            // overwrite each other.
                            File tempFile = File.createTempFile("ReportOutput", ".html");
                            // Deletion waits until the JVM exits, so the file stays readable by
                            // the launched viewer while the workbench runs.
                            tempFile.deleteOnExit();

                            FileOutputStream fos = new FileOutputStream(tempFile);
                            // getBytes encodes with the platform default charset, and those bytes
                            // are written as they are.
                            byte[] bytes = cr_html.getBytes();
                            fos.write(bytes, 0, bytes.length);
                            fos.close();
                            monitor.worked(4);

                            // Run the external viewer application: the viewer file and the report
                            // file are passed as they are, spaces included.
                            String[] cmd = new String[] { viewer, tempFile.getAbsolutePath() };
                            Runtime rt = Runtime.getRuntime();
                            // exec starts the viewer and returns without waiting, so the progress
                            // dialog closes once the process is launched, and the viewer's output
                            // is not read.
                            rt.exec(cmd);
                        } catch (Exception te) {
                            throw new InvocationTargetException(te);
                        } finally {
                            monitor.done();
                        }
                    }
                });
            } else {
                // Open a progress monitor dialog to run the CR Report
                // progress and display an error upon failure
                IWorkbenchWindow window = SolroTor_UIPlugin.getUIPlugin().getWorkbench()
                        .getActiveWorkbenchWindow();
                IRunnableContext context = null;
               
                context = new ProgressMonitorDialog(window.getShell());
                // With fork false, this runnable runs on the UI thread, so the browser support
                // calls happen on the same thread as the dialog.
                context.run(false, false, new IRunnableWithProgress() {
                    /**
                     * (non-Javadoc)
                     * 
                     * @see org.eclipse.jface.operation.IRunnableWithProgress#run(IProgressMonitor)
                     */
                    public void run(IProgressMonitor monitor)
                            throws InvocationTargetException {
                        try {
                            monitor.beginTask(
                                    "Generating CR Report ... please standby", 4);
                            // Create the report
                            monitor.worked(2);
                            
                            monitor.worked(3);
                            
                            // The inner catch rethrows unchanged, so the outer catch wraps the
                            // failure in InvocationTargetException just as the viewer branch does.
                            try {
                                // Create an external browser and set the url
                            	IWebBrowser browser = SolroTor_UIPlugin.getUIPlugin()
                                        .getWorkbench().getBrowserSupport()
                                        .createBrowser(
                                                IWorkbenchBrowserSupport.AS_EXTERNAL,
                                                cr.getName(),
                                                "CR Report " + cr.getName(), "CR Report "
                                                        + cr.getName());
                                // The browser object is created before the report runs, so a
                                // failing report leaves it unopened.
                                String cr_html = SpectrumSCM_CRWrapper.runReport(cr.getServer(),args);
                                File tempFile = File.createTempFile(
                                        "ReportOutput", ".html");
                                tempFile.deleteOnExit();

                                FileOutputStream fos = new FileOutputStream(
                                        tempFile);
                                byte[] bytes = cr_html.getBytes();
                                fos.write(bytes, 0, bytes.length);
                                fos.close();

                                // The URL is "file:" followed by the absolute path, for example
                                // "file:/tmp/ReportOutput123.html".
                                browser.openURL(new URL("file:"
                                        + tempFile.getAbsolutePath()));
                            } catch (Exception e) {
                                // Reported by the error dialog below.
                                throw e;
                            }
                        } catch (Exception te) {
                            throw new InvocationTargetException(te);
                        } finally {
                            monitor.done();
                        }
                    }
                });
            }
        } 
        catch (Exception e) {
        	// Catch the exception
            Exception e1 = e;
            // The progress dialog reports runnable failures wrapped in InvocationTargetException;
            // unwrapping shows the report or file error's own message instead of the wrapper's.
            if (e instanceof InvocationTargetException) {
                // Both runnables wrap only caught Exceptions, which is what this cast relies on.
                e1 = (Exception) ((InvocationTargetException) e).getTargetException();
            }
            // The TeamException only carries the Status, using the same plug-in id and code -6 as
            // the dialogs in the sibling actions.
            TeamException te = new TeamException(new Status(IStatus.ERROR,
                    "com.solrotor.eclipse.ui", -6,
                    e1.getMessage(), e1));
            // A null message lets ErrorDialog show the message taken from the status.
            ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(),
                    "Failed to generate CR report", null, te.getStatus());
        }
    }
}
