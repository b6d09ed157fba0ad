package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_CrRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.wizards.SolroTor_AssignModCRWizard;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

/**
 * This is the action for assigning a CR for Modify
 */
public class SolroTor_AssignModCRAction implements IViewActionDelegate {
    /**
     * Set by selectionChanged. run reads it without a null check.
     */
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
        // Store the selection
        if (selection instanceof IStructuredSelection) {
            this.selection = (IStructuredSelection) selection;

            // If the selection equals 1, then enable it, otherwise disable it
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

        // The cast and the lookups below sit outside the try, so their exceptions do not reach the
        // error dialog.
        SolroTor_CR cr = (SolroTor_CR) selection.getFirstElement();
        Vector<String> values = cr.getServer();
        // Login key: entry 2, "@", entry 0, ":", entry 1. For [a, b, c, d, e] this gives "c@a:b",
        // so at least five entries are required.
        String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
        name += values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
        // A display form such as "c@a:b (d->e)", used only as the login wizard's title argument.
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
                WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(), wizard);

                // The return code is ignored. Success is known only from the recheck below.
                dialog.open();

                // Make sure the login was successful
                if(!SpectrumSCM_AuthManager.getLoginStatus(name))
                    return;
            }
            
            // If the user has Assign to user permissions switch the wizard
	        if(SolroTor_CrRelated.hasAssignToUserPerms(values)) {
	        	// Assign-to-user permission is checked first and takes precedence. The true flag
	        	// opens the wizard in that mode.
	        	SolroTor_AssignModCRWizard wizard = new SolroTor_AssignModCRWizard(cr,true);
	            WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(),wizard);
	            dialog.open();
	    	} else {
	        	// If the user may only self-assign, open the wizard in that mode,
	            // otherwise popup an error message
	    		if(SolroTor_CrRelated.hasSelfAssignPerms(values)) {
	    			// Self-assign only: the same wizard is opened with the flag false.
	    			SolroTor_AssignModCRWizard wizard = new SolroTor_AssignModCRWizard(cr,false);
	                WizardDialog dialog = new WizardDialog(SolroTor_UIPlugin.getActiveShell(),wizard);
	                dialog.open();
	    		} else {
	    			// Without either permission only this message is shown and the CR is left
	    			// unchanged.
	    			MessageDialog.openError(SolroTor_UIPlugin.getActiveShell(),"Assign/Modify CR", 
	    					"Sorry " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + " you do not have permissions to Assign/Modify a CR. Try progressing the CR!");
	    		}
	        }
        }
        catch (Exception e) {
            // Catch the exception
        	e.printStackTrace();
        	TeamException te = new TeamException(new Status(IStatus.ERROR,
        			"com.solrotor.eclipse.ui", -6, e.getMessage(), e));
        	// Failures from the login, the permission checks or the wizards end here with code -6.
        	ErrorDialog.openError(SolroTor_UIPlugin.getActiveShell(),
        			"Unable to Assign/Modify CR", te.getMessage(), te.getStatus());
        }
    }
}
