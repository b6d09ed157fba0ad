package com.solrotor.eclipse.core.teamclient;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;
import com.solrotor.eclipse.core.SolroTor_ServerManager;
import com.solrotor.eclipse.core.containers.SolroTor_Server;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.Team;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_FileWrapper;
import scm.eclipse.wrappers.SpectrumSCM_TreeWrapper;
import scm.utilities.SCMFileMgmt;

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

	/**
	 * Whether the team ignores the resource (Team > Ignored Resources, derived resources).
	 */
	public static boolean isIgnored(IResource resource) throws CoreException {
		return resource.isDerived() || Team.isIgnoredHint(resource);
	}

	/**
	 * True when the repository doesn't hold the workspace file: a candidate for Add Source.
	 */
	public static boolean isOutgoingFile(String server, IFile file) throws TeamException {
		try {
			return !SpectrumSCM_FileWrapper.fileExists(values(server), repositoryDir(file), file.getName());
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	/**
	 * The project-relative (local separator) paths of the files under the container that the
	 * user has out for edit in the repository.
	 */
	public static Vector getFilesOutForEdit(String server, IContainer container) throws TeamException {
		try {
			IProject project = container.getProject();
			String root = repositoryRoot(project);
			String below = container.getProjectRelativePath().toString();
			Vector result = new Vector();
			Vector edits = SpectrumSCM_FileWrapper.getFilesOutForEdit(values(server));
			for (int i = 0; i < edits.size(); i++) {
				Vector edit = (Vector) edits.get(i);
				String path = join((String) edit.get(0), (String) edit.get(1));
				if (root.length() > 0) {
					if (!path.startsWith(root + "/")) {
						continue;
					}
					path = path.substring(root.length() + 1);
				}
				if (below.length() == 0 || path.startsWith(below + "/")) {
					result.add(SCMFileMgmt.convertFileSeparator(path));
				}
			}
			return result;
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	public static boolean isFileOutForEdit(String server, IFile file) throws TeamException {
		return getFilesOutForEdit(server, file.getParent()).contains(file.getProjectRelativePath().toOSString());
	}

	/**
	 * The CRC of the repository's head version of the file.
	 */
	public static String getServerFileCRC(String server, IFile file) throws TeamException {
		try {
			Vector files = SpectrumSCM_TreeWrapper.getAllFiles(values(server), repositoryDir(file), false);
			for (int i = 0; i < files.size(); i++) {
				Vector record = (Vector) files.get(i);
				if (file.getName().equals(record.get(1))) {
					return (String) record.get(4);
				}
			}
			throw new Exception("File " + file.getName() + " not found in directory " + repositoryDir(file));
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	public static Vector getFileVersions(String server, IFile file) throws TeamException {
		try {
			return SpectrumSCM_FileWrapper.getFileVersions(values(server), repositoryDir(file), file.getName());
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	/**
	 * A version (the head for null) of the workspace file's repository copy in a temporary file:
	 * [temporary path, file name, repository path, version].
	 */
	public static Vector createTempFile(String server, IFile file, String version, IProgressMonitor monitor) throws TeamException {
		return createTempFile(values(server), repositoryDir(file), file.getName(), version, monitor);
	}

	/**
	 * Checks the file out for edit under a CR (prefFlag 2: as common) and writes the head
	 * version, writable, over the workspace file. The callers refresh the file: they may run
	 * while another thread holds the workspace (an editor's validateEdit).
	 */
	public static void checkoutFile(String server, IFile file, String crName, int prefFlag, IProgressMonitor monitor) throws TeamException {
		try {
			SpectrumSCM_FileWrapper.checkoutFile(values(server), repositoryDir(file), file.getName(), crName, prefFlag, file.getLocation().toOSString());
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	/**
	 * Checks the file out for edit under a CR, writing the head version to a temporary file
	 * (not over the workspace file); returns the temporary file's path.
	 */
	public static String checkoutToTempFile(String server, IFile file, String crName, int prefFlag, boolean recommon, IProgressMonitor monitor) throws TeamException {
		return checkoutToTempFile(values(server), repositoryDir(file), file.getName(), crName, prefFlag, recommon, monitor);
	}

	public static String checkoutToTempFile(Vector sv, String repoFolderPath, String fileName, String crName, int prefFlag, boolean recommon, IProgressMonitor monitor) throws TeamException {
		try {
			File temp = new File(Files.createTempDirectory("solrotor").toFile(), fileName);
			temp.getParentFile().deleteOnExit();
			temp.deleteOnExit();
			SpectrumSCM_FileWrapper.checkoutFile(sv, repoFolderPath, fileName, crName, prefFlag, temp.getAbsolutePath());
			return temp.getAbsolutePath();
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	/**
	 * Deletes a temporary file of checkoutToTempFile or createTempFile.
	 */
	public static void deleteTempFile(String key) {
		File temp = new File(key);
		temp.delete();
		temp.getParentFile().delete();
	}

	/**
	 * Ends the check-out that checkoutToTempFile made.
	 */
	public static void unlockTempFile(Vector sv, String folderPath, String fileName, IProgressMonitor monitor) throws TeamException {
		try {
			SpectrumSCM_FileWrapper.unlockFile(sv, folderPath, fileName);
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	/**
	 * Checks the workspace file in as the next version; its messages start with "CheckinError",
	 * "No differences detected" or "ConcurrentCheckout" when it is refused.
	 */
	public static void checkinFile(String server, IFile file, boolean concurrent, IProgressMonitor monitor) throws TeamException {
		try {
			SpectrumSCM_FileWrapper.checkinFile(values(server), repositoryDir(file), file.getName(), file.getLocation().toOSString(), concurrent);
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	/**
	 * Checks in the workspace file and makes it one common file with the other generic's copy,
	 * ending both check-outs.
	 */
	public static void checkinRecommon(String server, IFile file, String otherGeneric, IProgressMonitor monitor) throws TeamException {
		try {
			SpectrumSCM_FileWrapper.checkinRecommon(values(server), repositoryDir(file), file.getName(), otherGeneric, file.getLocation().toOSString());
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	public static void unlockFile(String server, IFile file, IProgressMonitor monitor) throws TeamException {
		try {
			SpectrumSCM_FileWrapper.unlockFile(values(server), repositoryDir(file), file.getName());
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	/**
	 * Writes a version (the head for null) of the repository file over the workspace file.
	 */
	public static void replacewithFile(String server, IFile file, String version, IProgressMonitor monitor) throws TeamException {
		try {
			SpectrumSCM_FileWrapper.readFile(values(server), repositoryDir(file), file.getName(), version, file.getLocation().toOSString());
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	/**
	 * Adds the workspace file to the repository under a CR, common with the generics given.
	 */
	public static void addSource(String server, IFile file, String crName, Vector commonGens, IProgressMonitor monitor) throws TeamException {
		try {
			SpectrumSCM_FileWrapper.addFile(values(server), repositoryDir(file), file.getName(), crName, commonGens, file.getLocation().toOSString());
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	/**
	 * Deletes the file from the repository under a CR; common deletes it from every generic
	 * that shares it.
	 */
	public static void deleteFile(String server, IFile file, String crName, boolean common, IProgressMonitor monitor) throws TeamException {
		try {
			SpectrumSCM_FileWrapper.deleteFile(values(server), repositoryDir(file), file.getName(), crName, common ? 2 : 1);
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	/**
	 * Deletes every repository file in and below the folder.
	 */
	public static void deleteFolder(String server, IFolder folder, String crName, boolean common, IProgressMonitor monitor) throws TeamException {
		try {
			Vector values = values(server);
			Vector files = SpectrumSCM_TreeWrapper.getAllFiles(values,
					SolroTor_ServerManager.getRepositoryPath(folder.getLocation().toOSString(), folder.getProject()), true);
			for (int i = 0; i < files.size(); i++) {
				Vector record = (Vector) files.get(i);
				SpectrumSCM_FileWrapper.deleteFile(values, (String) record.get(0), (String) record.get(1), crName, common ? 2 : 1);
			}
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	/**
	 * The name of the CR the user has the file checked out under.
	 */
	public static String getCheckoutCR(String server, IFile file) throws TeamException {
		try {
			return SpectrumSCM_FileWrapper.getCheckoutCR(values(server), repositoryDir(file), file.getName());
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	/**
	 * Moves or renames the repository file of one workspace file to that of another, under a CR.
	 */
	public static void moveFile(String server, IFile from, IFile to, String crName) throws TeamException {
		try {
			SpectrumSCM_FileWrapper.moveFile(values(server), repositoryDir(from), repositoryDir(to), from.getName(), to.getName(), crName);
		} catch (Exception e) {
			throw teamException(e);
		}
	}

	/**
	 * The server vector of a server name.
	 */
	private static Vector values(String server) throws TeamException {
		SolroTor_Server svr = SolroTor_CorePlugin.getServerManager().getServer(server);
		if (svr == null) {
			throw teamException(new Exception("Server " + server + " does not exist"));
		}
		return svr.getServerVector();
	}

	/**
	 * The repository directory of a workspace file.
	 */
	private static String repositoryDir(IFile file) {
		return SolroTor_ServerManager.getRepositoryPath(file.getParent().getLocation().toOSString(), file.getProject());
	}

	/**
	 * The project root's repository path with '/' separators, "" for the repository root.
	 */
	private static String repositoryRoot(IProject project) {
		String root = SolroTor_ServerManager.getRepositoryPath(project.getLocation().toOSString(), project).replace(File.separatorChar, '/');
		return root.equals(".") ? "" : root;
	}

	private static String join(String dir, String name) {
		String d = dir.replace(File.separatorChar, '/');
		return d.length() == 0 || d.equals(".") ? name : d + "/" + name;
	}

	static TeamException teamException(Exception e) {
		if (e instanceof TeamException) {
			return (TeamException) e;
		}
		return new TeamException(new Status(IStatus.ERROR, "com.solrotor.eclipse.ui", -6, e.getMessage(), e));
	}
}
