package com.solrotor.eclipse.ui.misc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.resources.IFile;

/**
 * An editable compare side: a repository file checked out to a temporary file (the key that
 * SolroTor_FileRelated.checkoutToTempFile gave). Edits are written to that file.
 */
public class SolroTor_CompareElementFile extends SolroTor_CompareElementStream implements IEditableContent {
	private boolean editable = false;

	public SolroTor_CompareElementFile(IFile file, String tempKey, String label) {
		super(file, tempKey, label);
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setContent(byte[] newContent) {
		try {
			File temp = new File(getTempFilePath());
			temp.setWritable(true);
			Files.write(temp.toPath(), newContent);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to save " + getTempFilePath() + ": " + e.getMessage(), e);
		}
	}

	public ITypedElement replace(ITypedElement dest, ITypedElement src) {
		return dest;
	}
}
