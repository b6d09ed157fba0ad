package com.solrotor.eclipse.ui.views;

import com.solrotor.eclipse.core.containers.SolroTor_RemoteFile;

import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Repository view order: directories before files, each by label.
 */
public class SolroTor_FileSorter extends ViewerSorter {

	public int category(Object element) {
		return element instanceof SolroTor_RemoteFile ? 1 : 0;
	}
}
