/*
 * Merges one selected workspace file with a repository version chosen from the project's server.
 * run turns the selection into a file and stops for linked files or projects not shared with this
 * team provider. It then checks the server name and login, offering the auth wizard, and lets the
 * user pick a change in a checkout wizard. A progress dialog then checks that version out to a
 * temporary file. Without force-load it opens an editable compare editor with a part listener and
 * unlocks the file when no differences appear; with force-load it checks the file in and shows the
 * outcome.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_ResultDialog;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareEditorInput;
import com.solrotor.eclipse.ui.misc.SolroTor_CompareElementFile;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;
import com.solrotor.eclipse.ui.misc.SolroTor_PartListener;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_CheckoutWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ResourceNode;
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
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * This class is for merging objects between
 * the repository and the local file system
 */
public class SolroTor_MergeAction 
	implements IObjectActionDelegate {

	/**
	 * Part given by setActivePart; run uses its site's workbench window for shells and the active
	 * page, and passes it on to the part listener and the unlock action.
	 */
	private IWorkbenchPart wbenchpart;
	/**
	 * Last structured selection; run reads only its first element, and the whole selection is also
	 * handed to the part listener and the unlock action.
	 */
	private IStructuredSelection selection;
	/**
	 * File resolved by run; it is read later on the worker thread and inside the display-thread
	 * runnables, so it must be set before the progress operation starts.
	 */
	private IFile cFile = null;
	/**
	 * Written only in the non-forced path after the compare editor is opened; it keeps its old
	 * value when a later run returns early or takes the force-load path.
	 */
	private boolean cHasDiffs = false;
	/**
	 * Message for the force-load result dialog, filled on the worker thread before the dialog
	 * runnable reads it.
	 */
	private String result = null;

	/**
	 * CR view looked up through the UI plugin's listener registry; its current selection seeds the
	 * checkout wizard and its tree is refreshed after a force-load.
	 */
	public SolroTor_CRView crView;
    
	/**
	 * Constructor
	 */
	public SolroTor_MergeAction() {
		super();
	}

	/**
	 * @see IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) 
    {
		// Kept for run, which needs the part's site to reach the workbench window.
		wbenchpart = targetPart;
	}


	/**
	 * @see IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) 
    {
		// Every guard on action tolerates callers that pass a null action and drive the delegate
		// directly.
		if (action != null)
			action.setToolTipText("Merge workspace file into repository");
				
		// A selection that is not structured leaves the stored selection and the enabled state
		// from the previous call untouched.
		if (selection instanceof IStructuredSelection) 
        {		    
		    this.selection = (IStructuredSelection) selection;
			// Enabled only for exactly one element: an empty selection or two selected files both
			// disable the action.
			if (this.selection.size() == 1) 
            {
				if (action != null)
					action.setEnabled(true);
			}
            else
            {
				if (action != null)
					action.setEnabled(false);
            }
		}
	}

	/**
	 * Returns status of diffs.
	 */
	public boolean hasDiffs ()
	{
		// True when the last compare produced a non-null result, meaning the user saw differences.
		return cHasDiffs;
	}

	/**
	 * @see IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) 
    {
        // An empty selection makes run do nothing.
        if (!selection.isEmpty()) 
        {
            // Only the first element matters; selectionChanged keeps the action enabled just for
            // single-element selections.
            Object obj = selection.getFirstElement();
            
            // Check if this is a IFile object
            if (obj != null && !(obj instanceof IFile))
            {
                // It is not a IFile object, let's check
                // if it is a adaptable object
                obj = ((IAdaptable)obj).getAdapter(IResource.class);
                // Check if it is a resource object
                if (obj == null || !(obj instanceof IFile))
                    return; // Not a file so forget about it, just return
            }
            
            // We know it is a IFile object so lets
            // type change it
            cFile = (IFile) obj;

            // Check if something went wrong
            if (cFile == null)
                return;
            
            // Fetched once and made final so the anonymous runnables below can use its shell and
            // active page.
            final IWorkbenchWindow win = wbenchpart.getSite().getWorkbenchWindow();

            // If the file is linked
            if (SolroTor_FileRelated.isFileLinked(cFile))
            {
                // Linked files are refused before any provider or server lookup; error code -6 is
                // used by the dialogs that build their own status here.
                ErrorDialog.openError(
                        win.getShell(),
                        "Unable to merge linked resources",
                        null,   // no special message
                    	new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", -6, 
                			"Linked resource selected: " + cFile.getName(), null));	
                return;
            }
            
            // Retrieve the repository provider
            RepositoryProvider repo = RepositoryProvider.getProvider(cFile.getProject());
            // See if a provider exists
            if (repo == null)
                return;
            // See if the provided is the SCM provider
            if (!repo.getID().equals(SolroTor_RepositoryProvider.ID))
                    return;
            
            // Server checks, login, wizard and progress run inside this try, so any throwable not
            // handled inside ends in the outer catch with an error dialog.
            try
            {
	    		// The server name is a persistent project property under the core plugin ID with
	    		// local name "server"; checkName below decides whether it is usable.
	    		String server = cFile.getProject().getPersistentProperty(
	            		new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));
            	// An unknown server stops the merge with an error dialog before any login attempt.
            	if (!SolroTor_CorePlugin.getServerManager().checkName(server))
            	{
            		ErrorDialog.openError(win.getShell(), "Unable to compare file", null,
            		        new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", -6, 
            		                "Server does not exist", null));
            		return;
            	}
            	
            	// Lookup the server
            	Vector values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
                // The key has the form user@host:port, e.g. user "dev", host "scm1", port "5000"
                // gives "dev@scm1:5000"; it indexes login status and the checkout preference.
                String userinfo = (String) values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
                userinfo += (String) values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX);
                userinfo += ":" + (String) values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
                // Is user login status is false
                if (!SpectrumSCM_AuthManager.getLoginStatus(userinfo))
                {
                	// Prompt the user to login
                    boolean mbResult = MessageDialog.openQuestion(win.getShell(),
                            "Login", "User " + (String)values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: " +
                            userinfo + "\nDo you want to log in ?");
                    
                    // Declining the prompt ends the action without a message.
                    if (!mbResult)	// User rejected log in?
                    	return;
                    
                    // User accepted so attempt to login
                    SolroTor_AuthWizard login = new SolroTor_AuthWizard(server);
                    WizardDialog dlg = new WizardDialog(win.getShell(), login);
                    // The dialog blocks; its outcome is not read, so login status is checked again
                    // afterwards and a still-failed login ends the action silently.
                    dlg.open();
                    
                    // Did login succeed?                    
                    if (!SpectrumSCM_AuthManager.getLoginStatus(userinfo))
                    	return;
                }
    	        
        		// Project and generic spec entries from the same server vector, used with the
        		// login key to find the checkout preference.
        		String project = (String) values.get(SolroTor_Server.VEC_PROJECT_INDEX);
        		String spec = (String) values.get(SolroTor_Server.VEC_GENERIC_INDEX);

	            // Retrieve the checkout preference
                boolean prompt = SpectrumSCM_AuthManager.getCheckoutPref(userinfo, project, spec);   
               
                // Null when no CR view is registered under "CR_VIEW"; the wizard then receives a
                // null selection.
                crView = (SolroTor_CRView)SolroTor_UIPlugin
                	.getUIPlugin().getListener("CR_VIEW");
                Object crViewSelection = null;
                if (crView != null)
                	crViewSelection = crView.getViewSite()
                	.getSelectionProvider().getSelection();

                // Prompt for a version to diff against
                SolroTor_CheckoutWizard wizard = new SolroTor_CheckoutWizard(
                		server, prompt, true, (ISelection)crViewSelection);
                wizard.enableOpenFile();
                // This wizard is parented to the plugin's active shell, while the other dialogs
                // use the window shell.
                WizardDialog dlg = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wizard);
                // Fixed page size of 250 by 300 for the checkout wizard.
                dlg.setPageSize(250, 300);
                // Blocks until the wizard closes; the values read next reflect the user's final
                // choices there.
                dlg.open();

                // Get the Change/Version the user selected
                SolroTor_CR cr = wizard.getCR();

                // Was a force-load requested?
                boolean forceLoadFlag = wizard.getForceLoadFlag();
                // Final so the worker runnable can pass it to the temporary checkout.
                final int prefFlag = wizard.getPrefFlag();

                // A null change, for example after cancelling the wizard, ends run without a
                // message.
                if (cr != null)
                {
	                IRunnableContext context = null;
	            	// Progress dialog on the window shell that hosts the long-running operation
	            	// below.
	            	context = new ProgressMonitorDialog(win.getShell());	                

	            	// Final copy so the anonymous runnable can reach the selected change.
	            	final SolroTor_CR cr_copy = cr;
	                
	            	try 
	                { 
	                    // Runs on a forked thread, so every UI step inside is marshalled through
	                    // syncExec on the shell's display.
	                    final IRunnableWithProgress op = 
	                    	new IRunnableWithProgress()
	                    	{
	                            public void run(IProgressMonitor monitor) 
	                            	throws InvocationTargetException	                            
	                            {
	                                try 
	                                {
	                                	// Five units in total: one here, two handed to the
	                                	// temporary checkout, then worked(3) and worked(5) in the
	                                	// compare path.
	                                	monitor.beginTask("Comparing file ... please standby", 5);                                     
	                                    monitor.subTask("Extracting file information ...");
	                                	// The checkout returns a key naming the temporary copy of
	                                	// the chosen version; both paths below use it.
	                                	monitor.worked(1);
	                                	// Get the temporary file name
	                                	String key = SolroTor_FileRelated.checkoutToTempFile(server, cFile, cr_copy.getName(), prefFlag, false, new SubProgressMonitor(monitor, 2));

	                                	// Without force-load the temporary copy is compared with
	                                	// the workspace file; with it, the workspace file is
	                                	// checked in unchanged.
	                                	if (!forceLoadFlag) // Force-load requested?
	                                	{
                                            monitor.worked(3);
                                            monitor.subTask("Preparing input ...");
	                                		// Label for the repository side
                                            String panelName = "(Repository) - File: " + cFile.getName() + " " + SolroTor_Constants.CHECKED_OUT_TEXT;
	                                        // Final copy of the key for the compare element built
	                                        // next.
	                                        final String newKey = key;
	                                		// Build the right side in memory structure in order to
                                			// hold the repository content.
	                                        SolroTor_CompareElementFile right = new SolroTor_CompareElementFile(cFile, newKey, panelName);
	                                        // Set it as editable
	                                        right.setEditable(true);                                        	
	                                        
	                                        // Left side is the workspace file itself, right side
	                                        // the temporary repository content; the third argument
	                                        // follows whether the workspace file is writable.
	                                        final SolroTor_CompareEditorInput input = 
	                                            new SolroTor_CompareEditorInput(new ResourceNode(cFile), right, !cFile.isReadOnly());
	                        
	                                        // Registered, on the display thread, before the compare
	                                        // editor is opened so the listener is in place for that
	                                        // editor's part events.
	                                        final SolroTor_PartListener spl = new SolroTor_PartListener(
	                                        		input, win.getShell(), wbenchpart, selection);
                                            
                                            // Update the status of the file in the disk system
                                            cFile.setPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME, SolroTor_Constants.CHECKED_OUT_TAG);
                                            // The checked-out status tag is stored first, then a
                                            // depth-zero refresh of just this file lets the
                                            // workspace see the change before decorators are
                                            // refreshed.
                                            cFile.refreshLocal(IResource.DEPTH_ZERO, null);
                                        	// Reports progress before handing control to the
                                        	// display thread.
                                        	monitor.worked(5);

                                        	// syncExec blocks the worker until the editor has been
                                        	// opened, so getCompareResult is read below only after
                                        	// the compare ran.
                                        	win.getShell().getDisplay().syncExec(new Runnable()
	                                		{
	                                			public void run ()
	                                			{
	                                	    		// Refresh the Team View decorations
	                                	    		SolroTor_Decorator.getDecorator().refresh(cFile);	
	                                	    		// Added first so that a compare with differences
	                                	    		// already has its listener attached.
	                                	    		win.getActivePage().addPartListener(spl);
	                                	    		
	                                	    		// Open the Compare Editor Dialog for the files
	                                	    		CompareUI.openCompareEditor(input);	                                				
	                                	    		// Without differences no editor opened, so no listener is needed.
	                                	    		if (input.getCompareResult() == null)
	                                	    			win.getActivePage().removePartListener(spl);
	                                			}
	                                		});

	                                		// Get the result from the compare; no result means no change detected
	                                		cHasDiffs = input.getCompareResult() != null;
	                                		
	                                		/* perform unlock if there are no differences */
	                                        if (!cHasDiffs) 
                                        	{
	                                    		// With no differences the unlock action runs on the
	                                    		// display thread, given the same file, part and
	                                    		// selection, with a null action.
	                                    		win.getShell().getDisplay().syncExec(new Runnable()
		                                		{
		                                			public void run ()
		                                			{
		                                				// A fresh unlock delegate per merge, fed with the
		                                				// same file, part and selection so it acts on the
		                                				// file just compared.
		                                				SolroTor_UnlockAction unlock = new SolroTor_UnlockAction();
		                                				unlock.setFile(cFile);
		                                				unlock.setActivePart(null, wbenchpart);
		                                				unlock.selectionChanged(null, selection);
		                                				// Runs the unlock directly; null action is passed
		                                				// since no menu action exists here.
		                                				unlock.run(null);
		                                			}
		                                		});
                                        	}
	                                	}
	                                	else // Merge was forced
	                                	{
	                                		// A failed check-in does not abort the operation: the
	                                		// message goes into result, the error is logged, and
	                                		// the result dialog still opens.
	                                		try
	                                		{
		                                		// Checkin the file as-is
		                                		SolroTor_FileRelated.checkinFile(
		                                				server, cFile, 
		                                				false, new SubProgressMonitor(monitor, 2));
		                                		// Store results for later use
		                                        result = "Checkin successful for " + cFile.getProjectRelativePath().toString();
	                                		}
	                                		catch (TeamException te)
	                                		{
	                                			// Store results for later use
	                                		    result = "Checkin failed for " + cFile.getProjectRelativePath().toString() + "\n" +
	                                				"Exception: " + te.getMessage();
	                                		    // The status carries "MergeAction::forceLoad" as its
	                                		    // plugin field and the TeamException as cause.
	                                		    Status stat = new Status(IStatus.ERROR, "MergeAction::forceLoad", 0, 
	                                		    	"Exception: " + te.getMessage(), te);
	                                			// Logged only; the user sees the failure text
	                                			// through the result dialog below.
	                                			SolroTor_UIPlugin.logStatus(stat);
	                                		}
	                                		
                                    		// The dialog is opened on the display thread and the
                                    		// worker waits until it closes before deleting the
                                    		// temporary file.
                                    		win.getShell().getDisplay().syncExec(new Runnable()
	                                		{
	                                			public void run ()
	                                			{
	                                				SolroTor_ResultDialog rdialog = new SolroTor_ResultDialog(
	                                					win.getShell(),  
	                                					"Result", "SolroTor Force-Load Files ", 
	                                					result);
	                                                // Shows result, which holds either the success or
	                                                // the failure text from the check-in attempt above.
	                                                rdialog.open();			                                		    		
	                                			}
	                                		});
		                                	
		                            		// Delete the temporary local file when done
		                                    SolroTor_FileRelated.deleteTempFile(key);
		                            		// We changed the status of the file, so refresh our view
		                            		SolroTor_ServerView sview = (SolroTor_ServerView)SolroTor_UIPlugin
		                                	.getUIPlugin().getListener("SERVER_VIEW");
		                            		// Views are refreshed only when registered under
		                            		// "SERVER_VIEW" and "CR_VIEW", so closed views are
		                            		// skipped.
		                            		if (sview != null)
		                            			sview.refreshTree();
		                            		// Same CR view reference that seeded the wizard
		                            		// selection; it stays null when the view was not
		                            		// registered.
		                            		if (crView != null)
		                            			crView.refreshTree();
	                                	}
	                                }
	                                catch (Throwable t) 
	                                {
	                                    // Every throwable, checked or not, is wrapped so
	                                    // context.run rethrows it to the handler below.
	                                    throw new InvocationTargetException(t);
	                                }
	                            }
	                        };
	                        // Forked and not cancelable; the call returns only after the operation
	                        // finishes or throws.
	                        context.run(true, false, op);
	                    }
	                    catch (InvocationTargetException t1) 
	                    {
	                        // Unwraps the worker's failure; CoreException and TeamException supply
	                        // their own status, anything else gets a generic -6 status with its
	                        // message.
	                        Throwable target2 = t1.getTargetException();
	                        if (target2 instanceof CoreException)
	                        {
	                            ErrorDialog.openError(
	                                win.getShell(),
	                                "Unable to compare file",
	                                null,   // no special message
	                                ((CoreException)target2).getStatus());
	                        }
	                        else if (target2 instanceof TeamException)
	                        {
	                            ErrorDialog.openError(
	                                win.getShell(),
	                                "Unable to compare file",
	                                null,   // no special message
	                                ((TeamException)target2).getStatus());
	                        }
	                        else
	                        {
	                            ErrorDialog.openError(
	                                win.getShell(),
	                                "Unable to compare file",
	                                null,   // no special message
	                                new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", 
	                                		-6, target2.getMessage(), target2));
	                        }
	                        // After reporting a worker failure run returns without touching the
	                        // outer handler.
	                        return;
	                    }
	                }
            }
            catch (Throwable t1) 
            {
                // Outer handler for failures before the progress operation; an
                // InvocationTargetException is unwrapped once to show its real cause.
                Throwable target2 = t1;
                if (target2 instanceof InvocationTargetException)
                {
                    // reach into InvocationTargetExceptions to see what really happened
                    target2 = ((InvocationTargetException)target2).getTargetException();
                }
                // Core exceptions carry their own status, so the dialog shows it as is instead of
                // building a new one.
                if (target2 instanceof CoreException)
                {
                    ErrorDialog.openError(
                        win.getShell(),
                        "Unable to compare file",
                        null,   // no special message
                        ((CoreException)target2).getStatus());
                }
                else if (target2 instanceof TeamException)
                {
                    ErrorDialog.openError(
                        win.getShell(),
                        "Unable to compare file",
                        null,   // no special message
                        ((TeamException)target2).getStatus());
                }
                else
                {
                    // Any other throwable is shown through a new error status with code -6, its
                    // message and the throwable as cause.
                    ErrorDialog.openError(
                        win.getShell(),
                        "Unable to compare file",
                        null,   // no special message
                        new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", 
                        		-6, target2.getMessage(), target2));
                }
                // Ends run after any reported failure; nothing is retried or rolled back.
                return;
            }
        }
	}
}
