package com.solrotor.eclipse.core;

import com.solrotor.eclipse.core.containers.SolroTor_CR;

import org.eclipse.core.resources.IFile;

/**
 * Core singleton inside the UI plug-in's bundle: owns the persistent-property qualifier and the
 * server manager, and keeps the refactor state between validateEdit and the move hook.
 */
public class SolroTor_CorePlugin {
	// Qualifier of every persistent property; the bundle's id.
	public static final String Plugin_ID = "com.solrotor.eclipse.ui";

	private static SolroTor_CorePlugin cMe = new SolroTor_CorePlugin();
	private SolroTor_ServerManager serverManager;
	private boolean fromRefactor = false;
	private IFile[] refactorFiles = null;
	private SolroTor_CR refactorCR = null;

	public static SolroTor_CorePlugin getCorePlugin() {
		return cMe;
	}

	public static synchronized SolroTor_ServerManager getServerManager() {
		if (cMe.serverManager == null) {
			cMe.serverManager = new SolroTor_ServerManager();
		}
		return cMe.serverManager;
	}

	public boolean isRefactorCall() {
		return fromRefactor;
	}

	public void setFromRefactor(boolean flag) {
		fromRefactor = flag;
	}

	/**
	 * Files checked out for a refactoring and the CR they were checked out under.
	 */
	public void storeRefactorInfo(IFile[] files, SolroTor_CR cr) {
		refactorFiles = files;
		refactorCR = cr;
	}

	public IFile[] filesRefactored() {
		return refactorFiles;
	}

	/**
	 * The CR the refactored files were checked out under.
	 */
	public SolroTor_CR refactorCR() {
		return refactorCR;
	}
}
