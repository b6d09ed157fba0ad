package com.solrotor.eclipse.ui.misc;

import com.solrotor.eclipse.core.teamclient.SolroTor_FileRelated;
import com.solrotor.eclipse.ui.SolroTor_Constants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Compares a workspace file (left, a ResourceNode) with a repository copy (right). Its compare
 * result is null when the two are equal. Saving writes the left side to the workspace file;
 * the right side, when editable, keeps its edits in its temporary file.
 */
public class SolroTor_CompareEditorInput extends CompareEditorInput {
	private ITypedElement left;
	private ITypedElement right;
	private boolean leftEditable;

	public SolroTor_CompareEditorInput(ITypedElement left, ITypedElement right, boolean leftEditable) {
		super(new CompareConfiguration());
		this.left = left;
		this.right = right;
		this.leftEditable = leftEditable;
		CompareConfiguration configuration = getCompareConfiguration();
		configuration.setLeftEditable(leftEditable);
		configuration.setRightEditable(right instanceof SolroTor_CompareElementFile && ((SolroTor_CompareElementFile) right).isEditable());
		configuration.setLeftLabel("(Workspace) - File: " + left.getName());
		configuration.setRightLabel(right.getName());
		setTitle("Compare " + left.getName());
	}

	protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		getCompareConfiguration().setRightEditable(right instanceof SolroTor_CompareElementFile && ((SolroTor_CompareElementFile) right).isEditable());
		return new Differencer().findDifferences(false, monitor, null, null, left, right);
	}

	public void saveChanges(IProgressMonitor monitor) throws CoreException {
		super.saveChanges(monitor);
		if (leftEditable && left instanceof ResourceNode) {
			byte[] content = ((ResourceNode) left).getContent();
			if (content != null) {
				getFile().setContents(new ByteArrayInputStream(content), true, true, monitor);
			}
		}
		setDirty(false);
	}

	/**
	 * The workspace file.
	 */
	public IFile getFile() {
		return (IFile) ((ResourceNode) left).getResource();
	}

	public boolean isLeftCheckedOut() throws CoreException {
		return SolroTor_Constants.CHECKED_OUT_TAG.equals(getFile().getPersistentProperty(SolroTor_Constants.STATUS_QUALIFIED_NAME));
	}

	/**
	 * True when the right side is a checked-out repository copy. It is the workspace file's own
	 * check-out, so it ends when the left side is checked in or unlocked.
	 */
	public boolean isRightCheckedOut() throws CoreException {
		return right instanceof SolroTor_CompareElementFile && isLeftCheckedOut();
	}

	public InputStream getRightStream() throws CoreException {
		return ((IStreamContentAccessor) right).getContents();
	}

	public SolroTor_CompareElementFile getRightFile() {
		return right instanceof SolroTor_CompareElementFile ? (SolroTor_CompareElementFile) right : null;
	}

	public void deleteTempFile() {
		if (right instanceof SolroTor_CompareElementStream) {
			SolroTor_FileRelated.deleteTempFile(((SolroTor_CompareElementStream) right).getTempFilePath());
		}
	}
}
