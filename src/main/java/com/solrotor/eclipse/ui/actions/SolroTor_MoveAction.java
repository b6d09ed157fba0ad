/*
 * Supports renaming and moving a SolroTor-managed file. validateMove decides whether a repository
 * move may proceed: it checks the file, the server and the login, and offers the auth wizard if
 * needed. move performs the repository side by checking in the affected files, moving the file on
 * the server, checking out the destination under the same CR and opening it. moveLocal performs
 * only the workspace move through an IResourceTree.
 */
package com.solrotor.eclipse.ui.actions;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.containers.SolroTor_CR;
import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;
import com.solrotor.eclipse.ui.views.SolroTor_CRView;
import com.solrotor.eclipse.ui.wizards.SolroTor_AuthWizard;

import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.team.IResourceTree;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_AuthManager;

public class SolroTor_MoveAction {
	public SolroTor_CR crNumber;
	public SolroTor_CRView crView;
	public Object crViewSelection;

	/**
	 * This returns false for a null or linked file, an unknown server, a declined or failed login,
	 * or a CoreException while reading the project property. It returns true only when the user is
	 * logged in.
	 */
	public boolean validateMove(IFile file, Shell shell) {
		if (file == null || SolroTor_FileRelated.isFileLinked(file)) {
			return false;
		}

		try {
			String server = file.getProject().getPersistentProperty(
					new QualifiedName(SolroTor_CorePlugin.Plugin_ID,
							"server"));
			if (!SolroTor_CorePlugin.getServerManager().checkName(server)) {
				return false;
			}

			Vector values = SolroTor_CorePlugin.getServerManager()
					.getServer(server).getServerVector();

			String id = values.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@";
			id += values.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":" + values.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);

			// If the user is already logged in, control falls through to the final return true.
			if (SpectrumSCM_AuthManager.getLoginStatus(id)) {
				// user is already logged in
			} else {
				boolean choice = MessageDialog.openQuestion(shell, "Login",
						"User " + values.get(SolroTor_Server.VEC_USER_NAME_INDEX)
								+ " is not currently logged in to: " + id
								+ "\nTo Rename the file in the Repository you would need to login."
								+ "\nDo you want to log in ?");

				if (!choice) {
					return false;
				}

				SolroTor_AuthWizard wizard = new SolroTor_AuthWizard(
						server);
				WizardDialog dialog = new WizardDialog(shell.getShell(), wizard);
				dialog.open();
				// check user logged in
				if (SpectrumSCM_AuthManager.getLoginStatus(id)) {
					return true;
				} else {
					return false;
				}
			}
		} catch (CoreException e) {
			return false;
		}

		return true;
	}

	public void move(IFile file, IFile destination, IProgressMonitor monitor,
			Shell shell, boolean fromRefactor, boolean checkedOut,
			String checkoutCR) throws CoreException {
		SolroTor_CorePlugin corePlugin = SolroTor_CorePlugin
				.getCorePlugin();
		try {
			String server = file.getProject().getPersistentProperty(
					new QualifiedName(SolroTor_CorePlugin.Plugin_ID,
							"server"));
			String cr;
			// When the caller supplies no CR, the CR recorded for the file's checkout is used.
			if (checkoutCR == null)
				cr = SolroTor_FileRelated.getCheckoutCR(server, file);
			else
				cr = checkoutCR;

			IFile[] filesToCheckin;
			// With a refactor, the checkin set depends on checkedOut. For example, with refactored
			// files {A, B} and moved file F, checkedOut gives {A, B, F}, with A and B refreshed
			// first. If it is not checked out, the refactored files minus F are used.
			if (fromRefactor) {
				IFile[] files = corePlugin.filesRefactored();
				if (checkedOut) {
					filesToCheckin = new IFile[files.length + 1];
					for (int i = 0; i < files.length; i++) {
						filesToCheckin[i] = files[i];
						files[i].refreshLocal(IResource.DEPTH_ZERO, monitor);
					}
					filesToCheckin[files.length] = file;
				} else {
					Vector filesVec = new Vector();
					for (int i = 0; i < files.length; i++) {
						if (!files[i].equals(file))
							filesVec.add(files[i]);
					}
					filesToCheckin = new IFile[filesVec.size()];
					for (int i = 0; i < filesVec.size(); i++) {
						filesToCheckin[i] = (IFile) filesVec.elementAt(i);
					}
				}
			} else {
				filesToCheckin = new IFile[1];
				filesToCheckin[0] = file;
			}

			// A plain move of a file that is not checked out skips the checkin. An empty set skips
			// it too.
			if ((checkedOut || fromRefactor) && filesToCheckin.length > 0) {
				SolroTor_CheckinAction action = new SolroTor_CheckinAction();
				action.checkin(filesToCheckin, "", shell, false);
			}
			
			// The move uses the same CR as the checkout of the destination that follows, so the
			// destination ends up checked out, marked CHECKED_OUT and open in an editor.
			SolroTor_FileRelated.moveFile(server, file, destination, cr);
			SolroTor_FileRelated.checkoutFile(server, destination, cr, 2,
					monitor);
			destination.refreshLocal(IResource.DEPTH_ZERO, monitor);
			destination
					.setPersistentProperty(
							new QualifiedName(SolroTor_CorePlugin.Plugin_ID,
									"status"), "CHECKED_OUT");
			SolroTor_UIPlugin.openEditor(destination);
		} catch (TeamException te) {
			// Team failures are rethrown as CoreException, keeping their status.
			throw new CoreException(te.getStatus());
		}
	}

	/**
	 * This is a workspace-only move. The editor is closed, the file is made writable and its
	 * status property is cleared before standardMoveFile runs. Failures are reported to
	 * tree.failed instead of being thrown, and the destination is not reopened in that case.
	 */
	public void moveLocal(IFile file, IFile destination, int updateFlags,
			IProgressMonitor monitor, IResourceTree tree) {
		try {
			SolroTor_UIPlugin.closeEditor(file);
			SolroTor_FileStorage.setReadOnly(file, false);
			file
					.setPersistentProperty(new QualifiedName(
							SolroTor_CorePlugin.Plugin_ID, "status"), null);
			file.refreshLocal(IResource.DEPTH_ZERO, null);
			tree.standardMoveFile(file, destination, updateFlags, monitor);
			SolroTor_UIPlugin.openEditor(destination);
		} catch (CoreException ce) {
			tree.failed(ce.getStatus());
		}
	}
}
