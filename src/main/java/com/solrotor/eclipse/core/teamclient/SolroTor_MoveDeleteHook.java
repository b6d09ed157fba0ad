package com.solrotor.eclipse.core.teamclient;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.actions.SolroTor_DeleteAction;
import com.solrotor.eclipse.ui.actions.SolroTor_MoveAction;
import com.solrotor.eclipse.ui.misc.SolroTor_FileStorage;
import com.solrotor.eclipse.ui.views.SolroTor_ServerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.team.IMoveDeleteHook;
import org.eclipse.core.resources.team.IResourceTree;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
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
	 * Derived and team-ignored resources (a build's output) are never in the repository: they
	 * are deleted locally without asking.
	 */
	private boolean delete(final IResource resource, final IProgressMonitor monitor) {
		try {
			if (SolroTor_FileRelated.isIgnored(resource)) {
				return true;
			}
		} catch (CoreException e) {
			// not known to be ignored: ask
		}
		final int[] code = new int[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				code[0] = new SolroTor_DeleteAction().deleteResource(resource, monitor, shell());
			}
		});
		return code[0] == DELETE || code[0] == CANCEL;
	}

	/**
	 * Projects are deleted and moved, and folders moved, the standard way (false): the
	 * repository keeps a deleted project's files, and MoveAction moves files only, so a moved
	 * folder's files are moved locally only.
	 */
	public boolean deleteProject(IResourceTree tree, IProject project, int updateFlags, IProgressMonitor monitor) {
		return false;
	}

	/**
	 * A file that may be moved in the repository (logged in, server known, not linked) is
	 * checked in, moved there, checked out again under the same CR and written at its new place;
	 * then the old file is deleted locally. Any other file (declined login, unknown server,
	 * linked) is only moved locally. After a move in the repository the Repository view is
	 * refreshed, as after a delete there. A failure (the file isn't out for edit, so there is no
	 * CR to move it with; no move permission; the name is taken) is shown, goes to the tree and
	 * leaves the file where it was, like a failed delete.
	 * <p>
	 * The refactor state that SolroTor_ModifySaveHook kept is used by the next move and
	 * ends there, whatever the outcome: its CR is the CR of the move, and its files are checked
	 * in with the moved file. A state without files (the refactoring's check-out was cancelled
	 * or failed) is no refactoring. The moved file itself is checked in once, as the moved file.
	 * <p>
	 * During a refactoring the editor that move() opens on the new file is closed again: the
	 * refactoring may still write the file after the move (a Java type rename writes the new type
	 * name then), and an open editor would keep that change unsaved. A move called from outside
	 * the UI thread is a refactoring too, as SolroTor_ModifySaveHook takes such an edit: a
	 * checked-out file never reaches the edit validator, so it leaves no refactor state.
	 */
	public boolean moveFile(final IResourceTree tree, final IFile source, final IFile destination, final int updateFlags, final IProgressMonitor monitor) {
		final SolroTor_CorePlugin corePlugin = SolroTor_CorePlugin.getCorePlugin();
		final boolean fromRefactor = Display.findDisplay(Thread.currentThread()) == null;
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				SolroTor_MoveAction action = new SolroTor_MoveAction();
				try {
					if (!action.validateMove(source, shell())) {
						action.moveLocal(source, destination, updateFlags, monitor, tree);
						return;
					}
					boolean checkedOut = SolroTor_Constants.CHECKED_OUT_TAG.equals(source.getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
					IFile[] refactored = corePlugin.isRefactorCall() ? corePlugin.filesRefactored() : null;
					String checkoutCR = null;
					if (refactored != null) {
						List<IFile> others = new ArrayList<IFile>(Arrays.asList(refactored));
						others.remove(source);
						corePlugin.storeRefactorInfo(others.toArray(new IFile[others.size()]), corePlugin.refactorCR());
						checkoutCR = corePlugin.refactorCR() != null ? corePlugin.refactorCR().getName() : null;
					}
					action.move(source, destination, monitor, shell(), refactored != null, checkedOut, checkoutCR);
					if (refactored != null || fromRefactor) {
						SolroTor_UIPlugin.closeEditor(destination);
					}
					SolroTor_ServerView view = (SolroTor_ServerView) SolroTor_UIPlugin.getUIPlugin().getListener("SERVER_VIEW");
					if (view != null) {
						view.refreshTree();
					}
					SolroTor_UIPlugin.closeEditor(source);
					SolroTor_FileStorage.setReadOnly(source, false);
					tree.standardDeleteFile(source, updateFlags, monitor);
				} catch (CoreException e) {
					ErrorDialog.openError(shell(), "Unable to move file", null, e.getStatus());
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
