package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_RepositoryProvider;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.dialogs.SolroTor_DeleteDialog;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;
import scm.eclipse.wrappers.SpectrumSCM_PermsWrapper;

/**
 * Repository side of a workspace delete. Returns DELETE after a repository delete, CANCEL for
 * linked resources, a local-only choice, a failed login, missing permission or no CR, and CONTINUE
 * for unmanaged projects, a dialog that was not confirmed, and any failure.
 */
public class SolroTor_DeleteAction {

	/**
	 * Return codes handed back to the caller. Their values must stay distinct.
	 */
	private int DELETE = 0;
	private int CONTINUE = 1;
	private int CANCEL = 2;
	public SolroTor_CR crNumber;
	public SolroTor_CRView crView;
	public Object crViewSelection;

	/**
	 * Method for deleting from the remote repository as well. This method is
	 * called from the Team Delete Hook
	 */
	public int deleteResource( IResource resource, IProgressMonitor monitor, Shell shell) {

		// if the resource is a linked resource
		if (SolroTor_FileRelated.isFileLinked(resource))
			return CANCEL;

		// get the cr view
		crView = (SolroTor_CRView) SolroTor_UIPlugin .getUIPlugin().getListener("CR_VIEW");
		// The CR view's current selection is passed to the delete dialog.
		if (crView != null) {
			crViewSelection = crView. getViewSite().getSelectionProvider().getSelection();
		}

		/* Check if this is a project under SCM control */
		RepositoryProvider provider = RepositoryProvider.getProvider(resource.getProject());
		if (provider == null) // the selected file is not under SCM control
			return CONTINUE;
		// Projects shared with another team provider return CONTINUE.
		if (!provider.getID().equals(SolroTor_RepositoryProvider.ID))
			return CONTINUE; 

		try {
			/* Get the server */
			String server = resource.getProject().getPersistentProperty( new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server"));
			
			// Any failure in the server lookup or the login steps reaches the outer catch and
			// returns CONTINUE.
			Vector<String> values = SolroTor_CorePlugin.getServerManager().getServer(server).getServerVector();
			String name = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
			name += values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
			// check that current repository exists in the list of hosts
			if (!(SolroTor_CorePlugin.getServerManager().checkName(server))) {
				return CONTINUE;
			}

			// login if necessary
			if (!(SpectrumSCM_AuthManager.getLoginStatus(name))) {
				
				// Button 0 is Login. Any other result, including closing the dialog, means a
				// local-only delete.
				String[] buttons = { "Login", "Delete Locally Only" };
				MessageDialog loginToDeleteDialog = new MessageDialog(
						shell,
						"Delete resource " + resource.getName(),
						MessageDialog.getImage("dialog_messasge_info_image"),
						"Would you like to delete " + resource.getName()+" from the repository as well?\n"+
						"If so you would need to login.", MessageDialog.QUESTION, buttons, 0);
				int choice = loginToDeleteDialog.open();
				if (choice == 0) {
					// launch authorization wizard
					SolroTor_AuthWizard awizard = new SolroTor_AuthWizard(server);
					WizardDialog wDialog = new WizardDialog(shell.getShell(),	awizard);
					wDialog.open();
					if (!(SpectrumSCM_AuthManager.getLoginStatus(name)))
						return CANCEL;
				}else {
					/*If the user opts to delete only locally then simply 
					return CANCEL to the team.*/
					return CANCEL;
				}
			}
			/* Check if we have the permissions to delete the file
			 * Otherwise just do delete locally
			 */
			boolean deletePermission = SpectrumSCM_PermsWrapper.checkDeletePerms(values);
			// Without delete permission, the delete is treated as local-only.
			if(!deletePermission) {
				// user does not have delete permission
				MessageDialog.openInformation(shell, "Permissions not Valid!", "You currently do not have permissions to delete resources from the repository.");
				return CANCEL;
			}
			
			// get the checkout preference for this project
			String proj = values.get(SolroTor_Server.VEC_PROJECT_INDEX);
			String gen = values.get(SolroTor_Server.VEC_GENERIC_INDEX);
			// The checkout preference for this project is passed to both the dialog and the
			// repository delete.
			boolean common = SpectrumSCM_AuthManager.getCheckoutPref(name, proj, gen);

			// prompt for and get the CR for the delete
			SolroTor_DeleteDialog deleteDiag = null;
			deleteDiag = new SolroTor_DeleteDialog( shell, server,
					common, (ISelection) crViewSelection);
			deleteDiag.setDeleteHookMode();
			int returnCode = deleteDiag.open();

			// if the dialog was not confirmed ... don't go further
			if (returnCode != Window.OK)
				return CONTINUE;

			// get cr associated with the delete (could be null)
			SolroTor_CR selectedCR = deleteDiag.getCR();
			if (selectedCR == null)
				return CANCEL;

			// perform the repository delete and return
			try {
				// Only files and folders are deleted in the repository. The views are refreshed
				// and DELETE is returned for any resource type.
				if (resource instanceof IFile) {
					SolroTor_FileRelated.deleteFile(server,(IFile) resource,
							selectedCR.getName(), common, monitor);
				}

				if (resource instanceof IFolder) {
					SolroTor_FileRelated.deleteFolder(server, (IFolder) resource,selectedCR.getName(),
							common, monitor);
				}

				SolroTor_ServerView sview = (SolroTor_ServerView) SolroTor_UIPlugin .getUIPlugin().getListener("SERVER_VIEW");

				if(sview != null) {
					sview.refreshTree();
				}

				if (crView != null) {
					Vector<SolroTor_CR> cr = new Vector<SolroTor_CR>();
					cr.add(selectedCR);
					// The CR view is switched to the CR used for the delete before it is
					// refreshed.
					crView.setCurrentCR(cr);
					crView.refreshTree();
				}
			} catch (TeamException e) {
				// A TeamException from the repository delete returns CONTINUE, and the views are
				// not refreshed.
				return CONTINUE;
			}
			return DELETE;
		} catch (Throwable e) {
			return CONTINUE;
		}
	}
}
