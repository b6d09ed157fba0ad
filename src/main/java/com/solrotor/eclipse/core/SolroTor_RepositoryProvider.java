package com.solrotor.eclipse.core;

import com.solrotor.eclipse.core.teamclient.SolroTor_ModifySaveHook;
import com.solrotor.eclipse.core.teamclient.SolroTor_MoveDeleteHook;

import org.eclipse.core.resources.IFileModificationValidator;
import org.eclipse.core.resources.team.IMoveDeleteHook;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.team.core.RepositoryProvider;

/**
 * The SolroTor team provider of a shared project: it validates edits and saves of its files
 * through SolroTor_ModifySaveHook, and joins deletes and moves to the repository through
 * SolroTor_MoveDeleteHook.
 */
public class SolroTor_RepositoryProvider extends RepositoryProvider {
	// The id of the org.eclipse.team.core.repository extension.
	public static final String ID = "com.solrotor.eclipse.ui.provider";

	public String getID() {
		return ID;
	}

	public void configureProject() throws CoreException {
	}

	public void deconfigure() throws CoreException {
	}

	public IFileModificationValidator getFileModificationValidator() {
		return new SolroTor_ModifySaveHook();
	}

	public IMoveDeleteHook getMoveDeleteHook() {
		return new SolroTor_MoveDeleteHook();
	}

	/**
	 * The code handles linked resources itself (SolroTor_FileRelated.isFileLinked).
	 */
	public boolean canHandleLinkedResources() {
		return true;
	}
}
