/*
 * Replacement for the SCM server's client library (scm.eclipse.wrappers), written for SolroTor
 * from the plug-in's calls: the real library talks to an SCM server over the network, which
 * can't be had here. It works on the local repository of LocalRepository.
 */
package scm.eclipse.wrappers;

import java.util.HashMap;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import scm.utilities.SCMFileMgmt;

/**
 * The directory tree of a project's generic. loadSourceTree reads the tree that getMembers(sv)
 * lists; applyFilterForUserEdits marks the user's own check-outs with their place.
 */
public class SpectrumSCM_TreeWrapper {
	private static TreeMap<String, String> loadedTree = null;
	// Repository path of each file the user has out for edit, to the place it went to.
	private static HashMap<String, String> userEdits = new HashMap<String, String>();

	public static synchronized void loadSourceTree(Vector sv) throws Exception {
		LocalRepository.checkSession(sv);
		loadedTree = LocalRepository.tree(sv);
	}

	/**
	 * Takes the records [dir, name, place] of FileWrapper.getFilesOutForEdit.
	 */
	public static synchronized void applyFilterForUserEdits(Vector edits) {
		userEdits = new HashMap<String, String>();
		for (int i = 0; i < edits.size(); i++) {
			Vector edit = (Vector) edits.get(i);
			userEdits.put(LocalRepository.join((String) edit.get(0), (String) edit.get(1)), (String) edit.get(2));
		}
	}

	/**
	 * The generics of the server vector's project.
	 */
	public static Vector getGenerics(Vector sv) throws Exception {
		LocalRepository.checkSession(sv);
		return new Vector(LocalRepository.lines("projects/" + sv.get(3) + "/generics.txt"));
	}

	/**
	 * The top-level directories of the loaded tree: records [name, fullPath].
	 */
	public static synchronized Vector getMembers(Vector sv) throws Exception {
		if (loadedTree == null) {
			throw new Exception("The source tree of " + sv.get(3) + "->" + sv.get(4) + " is not loaded");
		}
		Vector result = new Vector();
		for (String dir : subDirectories(loadedTree, "")) {
			Vector record = new Vector();
			record.add(dir);
			record.add(dir);
			result.add(record);
		}
		return result;
	}

	/**
	 * The members of a directory: a header [dirCount, fileCount], the directory records
	 * [name, fullPath], then the file records [name, "", version, "", number of generics sharing
	 * the file, serial editor, soft lock (0 none, 1 concurrent edit, 2 concurrent edit by me),
	 * edit place].
	 */
	public static synchronized Vector getMembers(Vector sv, String fullPath) throws Exception {
		LocalRepository.checkSession(sv);
		TreeMap<String, String> tree = LocalRepository.tree(sv);
		String dir = LocalRepository.normalize(fullPath);
		Vector result = new Vector();
		Vector header = new Vector();
		result.add(header);
		TreeSet<String> dirs = subDirectories(tree, dir);
		for (String name : dirs) {
			Vector record = new Vector();
			record.add(name);
			record.add(LocalRepository.join(dir, name));
			result.add(record);
		}
		int files = 0;
		String user = (String) sv.get(2);
		for (String path : tree.keySet()) {
			if (!parentOf(path).equals(dir)) {
				continue;
			}
			String fileId = tree.get(path);
			Properties info = LocalRepository.info(sv, fileId);
			java.util.List<String> editors = LocalRepository.editors(info);
			boolean concurrent = Boolean.parseBoolean(info.getProperty("concurrent"));
			Vector record = new Vector();
			record.add(path.substring(path.lastIndexOf('/') + 1));
			record.add("");
			record.add(String.valueOf(LocalRepository.head(info)));
			record.add("");
			record.add(Integer.valueOf(LocalRepository.genericsSharing(sv, fileId).size()));
			record.add(!concurrent && editors.size() > 0 ? editors.get(0) : "");
			record.add(Integer.valueOf(!concurrent || editors.isEmpty() ? 0 : editors.contains(user) ? 2 : 1));
			String place = userEdits.get(path);
			record.add(place == null ? "" : place);
			result.add(record);
			files++;
		}
		if (dirs.isEmpty() && files == 0 && !dir.equals("")) {
			throw new Exception("Could not locate directory " + fullPath);
		}
		header.add(Integer.valueOf(dirs.size()));
		header.add(Integer.valueOf(files));
		return result;
	}

	/**
	 * The files in a directory (and below it with recurse): records [dir, name, version, type,
	 * CRC], dir with local separators.
	 */
	public static Vector getAllFiles(Vector sv, String repoPath, boolean recurse) throws Exception {
		LocalRepository.checkSession(sv);
		TreeMap<String, String> tree = LocalRepository.tree(sv);
		String dir = LocalRepository.normalize(repoPath);
		String prefix = dir.length() == 0 ? "" : dir + "/";
		Vector result = new Vector();
		boolean located = dir.length() == 0;
		for (String path : tree.keySet()) {
			if (!path.startsWith(prefix)) {
				continue;
			}
			located = true;
			String parent = parentOf(path);
			if (!recurse && !parent.equals(dir)) {
				continue;
			}
			Properties info = LocalRepository.info(sv, tree.get(path));
			String type = info.getProperty("type", SpectrumSCM_FileWrapper.FILE_TYPE_TEXT);
			Vector record = new Vector();
			record.add(SCMFileMgmt.convertFileSeparator(parent));
			record.add(path.substring(path.lastIndexOf('/') + 1));
			record.add(String.valueOf(LocalRepository.head(info)));
			record.add(type);
			record.add(SpectrumSCM_FileWrapper.crc(LocalRepository.content(sv, tree.get(path), LocalRepository.head(info)), type));
			result.add(record);
		}
		if (!located) {
			throw new Exception("Could not locate directory " + repoPath);
		}
		if (result.isEmpty()) {
			throw new Exception("No files found in directory " + repoPath);
		}
		return result;
	}

	static String parentOf(String path) {
		int slash = path.lastIndexOf('/');
		return slash < 0 ? "" : path.substring(0, slash);
	}

	/**
	 * The names of the directories directly below dir ("" for the root) that hold files.
	 */
	private static TreeSet<String> subDirectories(TreeMap<String, String> tree, String dir) {
		String prefix = dir.length() == 0 ? "" : dir + "/";
		TreeSet<String> names = new TreeSet<String>();
		for (String path : tree.keySet()) {
			if (path.startsWith(prefix)) {
				String rest = path.substring(prefix.length());
				if (rest.indexOf('/') > 0) {
					names.add(rest.substring(0, rest.indexOf('/')));
				}
			}
		}
		return names;
	}
}
