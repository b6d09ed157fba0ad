/*
 * Exposes a repository file's temporary copy as read-only IStorage. It also gives a static helper
 * that toggles the read-only attribute of workspace files. Contents are opened anew from the path
 * on each call. getFullPath returns that file system path, not a workspace path.
 */
package com.solrotor.eclipse.ui.misc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Read-only storage of a repository file copied to a temporary file.
 */
public class SolroTor_FileStorage implements IStorage {
	private String name;
	private String path;

	public SolroTor_FileStorage(String name, String path) {
		this.name = name;
		this.path = path;
	}

	/**
	 * Sets or clears the read-only attribute of a workspace file.
	 */
	public static void setReadOnly(IFile file, boolean readOnly) throws CoreException {
		ResourceAttributes attributes = file.getResourceAttributes();
		// The attributes are null when the resource does not exist. In that case nothing changes
		// and no exception is thrown.
		if (attributes != null) {
			attributes.setReadOnly(readOnly);
			file.setResourceAttributes(attributes);
		}
	}

	public InputStream getContents() throws CoreException {
		try {
			return new FileInputStream(path);
		} catch (FileNotFoundException e) {
			// A missing temporary file becomes a CoreException with code -6, as in the compare
			// stream side.
			throw new CoreException(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", -6, e.getMessage(), e));
		}
	}

	public IPath getFullPath() {
		return new Path(path);
	}

	public String getName() {
		return name;
	}

	public boolean isReadOnly() {
		return true;
	}

	public Object getAdapter(Class adapter) {
		return null;
	}
}
