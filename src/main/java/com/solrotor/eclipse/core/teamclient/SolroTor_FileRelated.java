package com.solrotor.eclipse.core.teamclient;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;

/**
 * File operations of the team provider. A server is given by its name (the project's "server"
 * property); workspace files map to repository paths through the project's local root.
 */
public class SolroTor_FileRelated {

	/**
	 * True for a linked resource and for anything below a linked folder.
	 */
	public static boolean isFileLinked(IResource resource) {
		for (IResource r = resource; r != null && r.getType() != IResource.PROJECT; r = r.getParent()) {
			if (r.isLinked()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes a version (the head for null) of a repository file to a new temporary file and
	 * returns [temporary path, file name, repository path, version].
	 */
	public static Vector createTempFile(Vector sv, String repoFolderPath, String fileName, String version, IProgressMonitor monitor) throws TeamException {
		try {
			File temp = new File(Files.createTempDirectory("solrotor").toFile(), fileName);
			temp.getParentFile().deleteOnExit();
			temp.deleteOnExit();
			String written = SpectrumSCM_FileWrapper.readFile(sv, repoFolderPath, fileName, version, temp.getAbsolutePath());
			temp.setReadOnly();
			Vector result = new Vector();
			result.add(temp.getAbsolutePath());
			result.add(fileName);
			result.add(repoFolderPath);
			result.add(written);
			return result;
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	static TeamException teamException(Exception e) {
		if (e instanceof TeamException) {
			return (TeamException) e;
		}
		return new TeamException(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", -6, e.getMessage(), e));
	}
}
