package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_AddNoteDialog;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_CRWrapper;

/**
 * The action for adding a note to a CR
 */
public class SolroTor_AddNoteAction implements IViewActionDelegate  {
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
        // Get the selection
        if (selection instanceof IStructuredSelection) {
            // Selections that are not structured leave both the stored selection and the
            // enablement as they were.
            this.selection = (IStructuredSelection) selection;

            // Only enable if a cr is selected
            if ((this.selection.size() == 1) && (action != null)) {
                // Enabled for exactly one element, since run acts only on the first selected
                // element.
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
        
        // Expects the selected element to be a SolroTor_CR. The cast and the lookups below sit
        // outside the try, so their exceptions do not reach the error dialog.
        SolroTor_CR cr = (SolroTor_CR) selection.getFirstElement();
        Vector<String> values = cr.getServer();
        // The login key is built as entry 2, "@", entry 0, ":", entry 1. For entries [a, b, c, d,
        // e] this gives "c@a:b", so the vector needs at least five entries.
        String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
        name += values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
        // A display form of the key, e.g. "c@a:b (d->e)", which is passed to the login wizard.
        String server_name = name + " (" + values.get(SolroTor_Server.VEC_PROJECT_INDEX) + "->" + values.get(SolroTor_Server.VEC_GENERIC_INDEX) + ")";
        
        try {
            // Checks to see if the user is authenticated,
            // prompts the user accordingly
            if(!SpectrumSCM_AuthManager.getLoginStatus(name)) {
                boolean choice = MessageDialog.openQuestion(SolroTor_UIPlugin.getActiveShell(),
                        "Login", "User " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " is not currently logged in to: " +
                        name + "\nDo you want to log in ?");
                if(!choice)
                    return;

                // Attempts to log in here
                SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(server_name);
                // The dialog's return code is ignored. The login state is queried again instead,
                // so a cancel or a failed login both end the action.
                WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wizard);

                dialog.open();

                // Make sure the login was successful
                if(!SpectrumSCM_AuthManager.getLoginStatus(name))
                    return;
            }
            
	        // Open the note dialog to prompt the user to enter the note
	        SolroTor_AddNoteDialog input = new SolroTor_AddNoteDialog(SolroTor_UIPlugin.getActiveShell(), cr);
	
	        // Make sure the input was OK'ed
	        int ret = input.open();
	        // A cancelled dialog ends the action before the server is contacted.
	        if (ret != Window.OK) {
	            return;
	        }
	
	        // Get comments
	        String desc = input.getResultText();
	
	        // Make sure the comments are non-null and non-blank
	        if ((desc == null) || (desc.trim().length() == 0)) {
	            // Null or whitespace-only notes are dropped without a message.
	            return;
	        }
	        
	        // The full server vector goes to the wrapper, not the login key.
	        SpectrumSCM_CRWrapper.addCRNote(cr.getServer(), cr.getName(), cr.getNumber(), desc);
	        
	        MessageDialog.openInformation(SolroTor_UIPlugin.getActiveShell(),
	                "Add CR Note", "CR " + cr.getName() + " successfully annotated");
        }
        catch (Exception e) {
        	// Catch the exception
        	TeamException te = new TeamException(new Status(IStatus.ERROR,
        			"com.solrotor.eclipse.ui", -6, e.getMessage(), e));
        	// Failures from the login, the dialogs or the server call all end here, with code -6
        	// and the original exception as the cause.
        	ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(),
        			"Unable to add CR note", null, te.getStatus());
        }
    }
}
