/*
 * Supplies one side of a compare, with its type taken from the workspace file and its contents
 * read from a temporary file. The label becomes the side's name. The path is package-visible so
 * that the editable subclass can write edits to it and the compare input can delete it.
 */
package com.solrotor.eclipse.ui.misc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;

/**
 * A read-only compare side: a repository version of a workspace file, in a temporary file.
 */
public class SolroTor_CompareElementStream implements ITypedElement, IStreamContentAccessor {
	private IFile file;
	private String tempFilePath;
	private String label;

	public SolroTor_CompareElementStream(IFile file, String tempFilePath, String label) {
		this.file = file;
		this.tempFilePath = tempFilePath;
		this.label = label;
	}

	public String getName() {
		return label;
	}

	public Image getImage() {
		return null;
	}

	/**
	 * The type of the workspace file: its extension.
	 */
	public String getType() {
		String extension = file.getFileExtension();
		return extension == null ? ITypedElement.UNKNOWN_TYPE : extension;
	}

	public InputStream getContents() throws CoreException {
		try {
			// Each call opens a new stream on the path. A missing temporary file becomes a
			// CoreException with code -6.
			return new FileInputStream(tempFilePath);
		} catch (FileNotFoundException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", -6, e.getMessage(), e));
		}
	}

	String getTempFilePath() {
		return tempFilePath;
	}
}
