package com.solrotor.eclipse.core.teamclient;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.actions.SolroTor_DeleteAction;
import com.solrotor.eclipse.ui.actions.SolroTor_MoveAction;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.team.IMoveDeleteHook;
import org.eclipse.core.resources.team.IResourceTree;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Deletes and moves of a shared project's files and folders, joined to the repository through
 * SolroTor_DeleteAction and SolroTor_MoveAction.
 */
public class SolroTor_MoveDeleteHook implements IMoveDeleteHook {
	// SolroTor_DeleteAction.deleteResource's codes.
	private static final int DELETE = 0;
	private static final int CANCEL = 2;

	public boolean deleteFile(IResourceTree tree, IFile file, int updateFlags, IProgressMonitor monitor) {
		if (delete(file, monitor)) {
			tree.standardDeleteFile(file, updateFlags, monitor);
		}
		return true;
	}

	public boolean deleteFolder(IResourceTree tree, IFolder folder, int updateFlags, IProgressMonitor monitor) {
		if (delete(folder, monitor)) {
			tree.standardDeleteFolder(folder, updateFlags, monitor);
		}
		return true;
	}

	/**
	 * Asks SolroTor_DeleteAction to delete the resource from the repository too. The local
	 * delete goes on after a repository delete (DELETE) and after a refusal or a "Delete Locally
	 * Only" (CANCEL); a cancelled dialog or a failure (CONTINUE) leaves the resource in place.
	 */
	private boolean delete(final IResource resource, final IProgressMonitor monitor) {
		final int[] code = new int[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				code[0] = new SolroTor_DeleteAction().deleteResource(resource, monitor, shell());
			}
		});
		return code[0] == DELETE || code[0] == CANCEL;
	}

	public boolean deleteProject(IResourceTree tree, IProject project, int updateFlags, IProgressMonitor monitor) {
		return false;
	}

	/**
	 * A file that may be moved in the repository (logged in, server known, not linked) is
	 * checked in, moved there, checked out again under the same CR and written at its new place;
	 * then the old file is deleted locally. Any other file is only moved locally. The refactor
	 * state that SolroTor_ModifySaveHook kept ends here.
	 */
	public boolean moveFile(final IResourceTree tree, final IFile source, final IFile destination, final int updateFlags, final IProgressMonitor monitor) {
		final SolroTor_CorePlugin corePlugin = SolroTor_CorePlugin.getCorePlugin();
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				SolroTor_MoveAction action = new SolroTor_MoveAction();
				try {
					if (!action.validateMove(source, shell())) {
						action.moveLocal(source, destination, updateFlags, monitor, tree);
						return;
					}
					boolean checkedOut = SolroTor_Constants.CHECKED_OUT_TAG.equals(source.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
					String checkoutCR = corePlugin.isRefactorCall() && corePlugin.refactorCR() != null ? corePlugin.refactorCR().getName() : null;
					action.move(source, destination, monitor, shell(), corePlugin.isRefactorCall(), checkedOut, checkoutCR);
					SolroTor_UIPlugin.closeEditor(source);
					SolroTor_FileStorage.setReadOnly(source, false);
					tree.standardDeleteFile(source, updateFlags, monitor);
				} catch (CoreException e) {
					tree.failed(e.getStatus());
				} finally {
					corePlugin.setFromRefactor(false);
					corePlugin.storeRefactorInfo(null, null);
				}
			}
		});
		return true;
	}

	public boolean moveFolder(IResourceTree tree, IFolder source, IFolder destination, int updateFlags, IProgressMonitor monitor) {
		return false;
	}

	public boolean moveProject(IResourceTree tree, IProject source, org.eclipse.core.resources.IProjectDescription description, int updateFlags,
			IProgressMonitor monitor) {
		return false;
	}

	private static Shell shell() {
		Shell shell = SolroTor_UIPlugin.getActiveShell();
		return shell != null ? shell : Display.getDefault().getActiveShell();
	}
}
