/*
 * Replacement for the SCM server's client library (scm.eclipse.wrappers), written for SolroTor
 * from the plug-in's calls: the real library talks to an SCM server over the network, which
 * can't be had here. It works on the local repository of LocalRepository.
 */
package scm.eclipse.wrappers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Files of a project's generic: contents, check-outs and check-ins.
 */
public class SpectrumSCM_FileWrapper {
	public static final String FILE_TYPE_BINARY = "BINARY";
	public static final String FILE_TYPE_TEXT = "ASCII";

	/**
	 * The files of the generic that the user has out for edit: records [dir, name, place].
	 */
	public static Vector getFilesOutForEdit(Vector sv) throws Exception {
		LocalRepository.checkSession(sv);
		TreeMap<String, String> tree = LocalRepository.tree(sv);
		String user = (String) sv.get(2);
		Vector result = new Vector();
		for (String path : tree.keySet()) {
			Properties info = LocalRepository.info(sv, tree.get(path));
			if (LocalRepository.editors(info).contains(user)) {
				Vector record = new Vector();
				record.add(SpectrumSCM_TreeWrapper.parentOf(path));
				record.add(path.substring(path.lastIndexOf('/') + 1));
				record.add(info.getProperty("edit." + user + ".place", ""));
				result.add(record);
			}
		}
		return result;
	}

	/**
	 * Writes a version of a file (the head for null) to a local file, over a read-only one too,
	 * and returns the version written.
	 */
	public static String readFile(Vector sv, String dir, String name, String version, String localFullPath) throws Exception {
		LocalRepository.checkSession(sv);
		String fileId = fileId(sv, dir, name);
		int head = LocalRepository.head(LocalRepository.info(sv, fileId));
		int wanted = version == null ? head : Integer.parseInt(version.trim());
		if (wanted < 1 || wanted > head) {
			throw new Exception("Version " + version + " of " + name + " does not exist");
		}
		File local = new File(localFullPath);
		local.getParentFile().mkdirs();
		local.setWritable(true);
		Files.write(local.toPath(), LocalRepository.content(sv, fileId, wanted));
		return String.valueOf(wanted);
	}

	/**
	 * Writes the head version of a file to a local file and makes it read-only; the file name is
	 * that of the local path. Needs the extract permission.
	 */
	public static void writeFile(Vector sv, String repoDir, String localFullPath) throws Exception {
		LocalRepository.checkSession(sv);
		String name = new File(localFullPath).getName();
		if (!LocalRepository.hasPermission((String) sv.get(2), LocalRepository.PERM_EXTRACT)) {
			throw new Exception("Inadequate permissions to view file " + LocalRepository.join(repoDir, name));
		}
		readFile(sv, repoDir, name, null, localFullPath);
		new File(localFullPath).setReadOnly();
	}

	/**
	 * True when the generic holds the file.
	 */
	public static boolean fileExists(Vector sv, String dir, String name) throws Exception {
		LocalRepository.checkSession(sv);
		return LocalRepository.tree(sv).containsKey(LocalRepository.join(dir, name));
	}

	/**
	 * The versions of a file, "1" to the head.
	 */
	public static Vector getFileVersions(Vector sv, String dir, String name) throws Exception {
		LocalRepository.checkSession(sv);
		int head = LocalRepository.head(LocalRepository.info(sv, fileId(sv, dir, name)));
		Vector versions = new Vector();
		for (int i = 1; i <= head; i++) {
			versions.add(String.valueOf(i));
		}
		return versions;
	}

	/**
	 * Checks a file out for edit under a CR and writes its head version, writable, to the local
	 * path. prefFlag 2 checks a common file out as common: its check-in then goes to every
	 * generic that shares it. A concurrent-edit file may be out to several users (up to the
	 * repository's concurrent.editors.max), any other file to one.
	 */
	public static void checkoutFile(Vector sv, String dir, String name, String crName, int prefFlag, String localFullPath) throws Exception {
		LocalRepository.checkSession(sv);
		String user = (String) sv.get(2);
		String fileId = fileId(sv, dir, name);
		File local = new File(localFullPath);
		if (local.exists() && isWritable(local)) {
			throw new Exception("File " + localFullPath + " is writable and cannot be checked out");
		}
		Properties cr = checkCR(sv, crName);
		Properties info = LocalRepository.info(sv, fileId);
		List<String> editors = LocalRepository.editors(info);
		editors.remove(user);
		if (!Boolean.parseBoolean(info.getProperty("concurrent")) && !editors.isEmpty()) {
			throw new Exception("File " + name + " is out for serial edit by " + editors.get(0));
		}
		int max = Integer.parseInt(LocalRepository.properties("repository.properties").getProperty("concurrent.editors.max", "2"));
		if (editors.size() >= max) {
			throw new Exception("File " + name + " has multiple concurrent editors (" + String.join(", ", editors) + ") and cannot be checked out");
		}
		int head = LocalRepository.head(info);
		try {
			local.getParentFile().mkdirs();
			local.setWritable(true);
			Files.write(local.toPath(), LocalRepository.content(sv, fileId, head));
		} catch (java.io.IOException e) {
			throw new Exception("Get source file failed for " + name + ": " + e.getMessage());
		}
		editors.add(user);
		info.setProperty("editors", String.join(",", editors));
		info.setProperty("edit." + user + ".cr", crName);
		info.setProperty("edit." + user + ".base", String.valueOf(head));
		info.setProperty("edit." + user + ".common", String.valueOf(prefFlag == 2));
		info.setProperty("edit." + user + ".place", localFullPath);
		info.setProperty("edit." + user + ".generic", (String) sv.get(4));
		LocalRepository.saveInfo(sv, fileId, info);
		recordInCR(sv, cr, dir, name, String.valueOf(head), true);
	}

	/**
	 * Checks in the local file as the next version and ends the user's check-out. Unchanged
	 * content only ends the check-out. A concurrent-edit file that someone else checked in
	 * since it was checked out needs merging first, unless concurrent is true. A common file
	 * that was not checked out as common stops being common: the generic gets its own copy.
	 */
	public static void checkinFile(Vector sv, String dir, String name, String localFullPath, boolean concurrent) throws Exception {
		LocalRepository.checkSession(sv);
		String user = (String) sv.get(2);
		String fileId = fileId(sv, dir, name);
		Properties info = LocalRepository.info(sv, fileId);
		if (!LocalRepository.editors(info).contains(user)) {
			throw new Exception("CheckinError: File " + name + " is not out for edit by " + user);
		}
		byte[] content = Files.readAllBytes(new File(localFullPath).toPath());
		int head = LocalRepository.head(info);
		String crName = info.getProperty("edit." + user + ".cr");
		if (Arrays.equals(content, LocalRepository.content(sv, fileId, head))) {
			release(sv, fileId, info, user);
			recordInCR(sv, LocalRepository.properties(LocalRepository.crPath(sv, crNumber(sv, crName))), dir, name, String.valueOf(head), false);
			throw new Exception("No differences detected for file " + name + ": it is no longer out for edit");
		}
		int base = Integer.parseInt(info.getProperty("edit." + user + ".base", String.valueOf(head)));
		if (Boolean.parseBoolean(info.getProperty("concurrent")) && base < head && !concurrent) {
			throw new Exception("ConcurrentCheckout: File " + name + " was checked in by another user after version " + base
					+ " was checked out, and requires merging");
		}
		boolean common = Boolean.parseBoolean(info.getProperty("edit." + user + ".common"));
		release(sv, fileId, info, user);
		if (!common && LocalRepository.genericsSharing(sv, fileId).size() > 1) {
			fileId = split(sv, LocalRepository.join(dir, name), fileId);
			info = LocalRepository.info(sv, fileId);
		}
		addVersion(sv, fileId, info, content);
		recordInCR(sv, LocalRepository.properties(LocalRepository.crPath(sv, crNumber(sv, crName))), dir, name, info.getProperty("head"), false);
	}

	/**
	 * Ends the user's check-out of a file without a new version.
	 */
	public static void unlockFile(Vector sv, String dir, String name) throws Exception {
		LocalRepository.checkSession(sv);
		String user = (String) sv.get(2);
		String fileId = LocalRepository.tree(sv).get(LocalRepository.join(dir, name));
		if (fileId == null) {
			throw new Exception("Error locating file " + name + " in directory " + LocalRepository.normalize(dir));
		}
		Properties info = LocalRepository.info(sv, fileId);
		if (!LocalRepository.editors(info).contains(user)) {
			throw new Exception("UnlockError: File " + name + " is not out for edit by " + user);
		}
		String crName = info.getProperty("edit." + user + ".cr");
		String base = info.getProperty("edit." + user + ".base");
		release(sv, fileId, info, user);
		recordInCR(sv, LocalRepository.properties(LocalRepository.crPath(sv, crNumber(sv, crName))), dir, name, base, false);
	}

	/**
	 * The CR the user has a file checked out under.
	 */
	public static String getCheckoutCR(Vector sv, String dir, String name) throws Exception {
		LocalRepository.checkSession(sv);
		String user = (String) sv.get(2);
		Properties info = LocalRepository.info(sv, fileId(sv, dir, name));
		if (!LocalRepository.editors(info).contains(user)) {
			throw new Exception("File " + name + " is not out for edit by " + user);
		}
		return info.getProperty("edit." + user + ".cr");
	}

	/**
	 * Adds a new file under a CR to the generic, and as one common file to the other generics
	 * named.
	 */
	public static void addFile(Vector sv, String dir, String name, String crName, Vector commonGenerics, String localFullPath) throws Exception {
		LocalRepository.checkSession(sv);
		String path = LocalRepository.join(dir, name);
		Vector generics = new Vector();
		generics.add(sv.get(4));
		if (commonGenerics != null) {
			generics.addAll(commonGenerics);
		}
		for (Object generic : generics) {
			Vector other = (Vector) sv.clone();
			other.set(4, generic);
			if (LocalRepository.tree(other).containsKey(path)) {
				throw new Exception("File " + name + " already exists in directory " + LocalRepository.normalize(dir) + " of generic " + generic);
			}
		}
		Properties cr = checkCR(sv, crName);
		String fileId = newFileId(sv);
		Properties info = new Properties();
		info.setProperty("head", "0");
		addVersion(sv, fileId, info, Files.readAllBytes(new File(localFullPath).toPath()));
		for (Object generic : generics) {
			Vector other = (Vector) sv.clone();
			other.set(4, generic);
			TreeMap<String, String> tree = LocalRepository.tree(other);
			tree.put(path, fileId);
			LocalRepository.saveTree(other, tree);
		}
		recordInCR(sv, cr, dir, name, "1", false);
	}

	/**
	 * The other generics that hold a file at the same path which is not common with this
	 * generic's: the generics it can be merged with or recommoned to.
	 */
	public static Vector getFileRecommonGenerics(Vector sv, String repoFolderPath, String fileName) throws Exception {
		LocalRepository.checkSession(sv);
		String path = LocalRepository.join(repoFolderPath, fileName);
		String fileId = fileId(sv, repoFolderPath, fileName);
		Vector result = new Vector();
		for (String generic : LocalRepository.lines("projects/" + sv.get(3) + "/generics.txt")) {
			Vector other = (Vector) sv.clone();
			other.set(4, generic);
			String otherId = LocalRepository.tree(other).get(path);
			if (otherId != null && !otherId.equals(fileId)) {
				result.add(generic);
			}
		}
		return result;
	}

	/**
	 * Checks in the user's edit of a file and makes the other generic's copy of it (whose
	 * check-out by the user ends too) the same common file.
	 */
	public static void checkinRecommon(Vector sv, String dir, String name, String otherGeneric, String localFullPath) throws Exception {
		LocalRepository.checkSession(sv);
		String user = (String) sv.get(2);
		String path = LocalRepository.join(dir, name);
		String fileId = fileId(sv, dir, name);
		Properties info = LocalRepository.info(sv, fileId);
		if (!LocalRepository.editors(info).contains(user)) {
			throw new Exception("CheckinError: File " + name + " is not out for edit by " + user);
		}
		Vector other = (Vector) sv.clone();
		other.set(4, otherGeneric);
		String otherId = fileId(other, dir, name);
		String crName = info.getProperty("edit." + user + ".cr");
		Properties otherInfo = LocalRepository.info(other, otherId);
		if (LocalRepository.editors(otherInfo).contains(user)) {
			release(other, otherId, otherInfo, user);
		}
		if (!LocalRepository.editors(otherInfo).isEmpty()) {
			throw new Exception("File " + name + " of generic " + otherGeneric + " is out for edit by " + LocalRepository.editors(otherInfo).get(0));
		}
		release(sv, fileId, info, user);
		byte[] content = Files.readAllBytes(new File(localFullPath).toPath());
		if (!Arrays.equals(content, LocalRepository.content(sv, fileId, LocalRepository.head(info)))) {
			addVersion(sv, fileId, info, content);
		}
		TreeMap<String, String> tree = LocalRepository.tree(other);
		tree.put(path, fileId);
		LocalRepository.saveTree(other, tree);
		recordInCR(sv, LocalRepository.properties(LocalRepository.crPath(sv, crNumber(sv, crName))), dir, name, info.getProperty("head"), false);
	}

	/**
	 * Deletes a file from the generic under a CR; prefFlag 2 deletes it from every generic that
	 * shares it. Needs the delete permission; a file out for edit can't be deleted.
	 */
	public static void deleteFile(Vector sv, String repoDir, String name, String crName, int prefFlag) throws Exception {
		LocalRepository.checkSession(sv);
		if (!LocalRepository.hasPermission((String) sv.get(2), LocalRepository.PERM_DELETE)) {
			throw new Exception("User " + sv.get(2) + " does not have permissions to delete files");
		}
		String path = LocalRepository.join(repoDir, name);
		String fileId = fileId(sv, repoDir, name);
		List<String> editors = LocalRepository.editors(LocalRepository.info(sv, fileId));
		if (!editors.isEmpty()) {
			throw new Exception("File " + name + " is out for edit by " + editors.get(0) + " and cannot be deleted");
		}
		Properties cr = checkCR(sv, crName);
		List<String> generics = prefFlag == 2 ? LocalRepository.genericsSharing(sv, fileId) : Arrays.asList((String) sv.get(4));
		for (String generic : generics) {
			Vector other = (Vector) sv.clone();
			other.set(4, generic);
			TreeMap<String, String> tree = LocalRepository.tree(other);
			tree.remove(path);
			LocalRepository.saveTree(other, tree);
		}
		recordInCR(sv, cr, repoDir, name, "deleted", false);
	}

	/**
	 * Moves or renames a file of the generic under a CR. Needs the move/rename permission; a file
	 * out for edit can't be moved.
	 */
	public static void moveFile(Vector sv, String srcDir, String dstDir, String srcName, String dstName, String crName) throws Exception {
		LocalRepository.checkSession(sv);
		if (!LocalRepository.hasPermission((String) sv.get(2), LocalRepository.PERM_MOVE_RENAME)) {
			throw new Exception("User " + sv.get(2) + " does not have permissions to move or rename files");
		}
		String fileId = fileId(sv, srcDir, srcName);
		String target = LocalRepository.join(dstDir, dstName);
		TreeMap<String, String> tree = LocalRepository.tree(sv);
		if (tree.containsKey(target)) {
			throw new Exception("File " + dstName + " already exists in directory " + LocalRepository.normalize(dstDir));
		}
		List<String> editors = LocalRepository.editors(LocalRepository.info(sv, fileId));
		if (!editors.isEmpty()) {
			throw new Exception("File " + srcName + " is out for edit by " + editors.get(0) + " and cannot be moved");
		}
		Properties cr = checkCR(sv, crName);
		tree.remove(LocalRepository.join(srcDir, srcName));
		tree.put(target, fileId);
		LocalRepository.saveTree(sv, tree);
		recordInCR(sv, cr, dstDir, dstName, LocalRepository.info(sv, fileId).getProperty("head"), false);
	}

	/**
	 * The fileId of dir/name in the generic, or an exception saying it isn't there.
	 */
	static String fileId(Vector sv, String dir, String name) throws Exception {
		String fileId = LocalRepository.tree(sv).get(LocalRepository.join(dir, name));
		if (fileId == null) {
			throw new Exception("File " + name + " not found in directory " + LocalRepository.normalize(dir));
		}
		return fileId;
	}

	/**
	 * Checks that the CR exists in the project and is assigned to the user; returns it.
	 */
	static Properties checkCR(Vector sv, String crName) throws Exception {
		Properties cr = SpectrumSCM_CRWrapper.findCR(sv, crName);
		if (!sv.get(2).equals(cr.getProperty("assignee"))) {
			throw new Exception("CR " + crName + " is not assigned to " + sv.get(2));
		}
		return cr;
	}

	private static String crNumber(Vector sv, String crName) throws Exception {
		return SpectrumSCM_CRWrapper.findCR(sv, crName).getProperty("number");
	}

	/**
	 * Adds or updates the CR's record of a file: "dir|name|version|out for edit".
	 */
	static void recordInCR(Vector sv, Properties cr, String dir, String name, String version, boolean out) throws Exception {
		String prefix = LocalRepository.normalize(dir) + "|" + name + "|";
		int i = 0;
		while (cr.containsKey("file." + i) && !cr.getProperty("file." + i).startsWith(prefix)) {
			i++;
		}
		cr.setProperty("file." + i, prefix + version + "|" + out);
		LocalRepository.store(LocalRepository.crPath(sv, cr.getProperty("number")), cr);
	}

	private static void release(Vector sv, String fileId, Properties info, String user) throws Exception {
		List<String> editors = LocalRepository.editors(info);
		editors.remove(user);
		info.setProperty("editors", String.join(",", editors));
		for (String key : new ArrayList<String>(info.stringPropertyNames())) {
			if (key.startsWith("edit." + user + ".")) {
				info.remove(key);
			}
		}
		LocalRepository.saveInfo(sv, fileId, info);
	}

	/**
	 * Stores content as the file's next version.
	 */
	static void addVersion(Vector sv, String fileId, Properties info, byte[] content) throws Exception {
		int head = LocalRepository.head(info) + 1;
		File version = LocalRepository.file("projects/" + sv.get(3) + "/files/" + fileId + "/" + head);
		version.getParentFile().mkdirs();
		Files.write(version.toPath(), content);
		info.setProperty("head", String.valueOf(head));
		info.setProperty("type", isBinary(content) ? FILE_TYPE_BINARY : FILE_TYPE_TEXT);
		LocalRepository.saveInfo(sv, fileId, info);
	}

	/**
	 * Gives the generic its own copy (all versions) of a file it shares with other generics, and
	 * returns the copy's fileId. The check-outs made in this generic go with the copy.
	 */
	static String split(Vector sv, String path, String fileId) throws Exception {
		String copy = newFileId(sv);
		File from = LocalRepository.file("projects/" + sv.get(3) + "/files/" + fileId);
		File to = LocalRepository.file("projects/" + sv.get(3) + "/files/" + copy);
		to.mkdirs();
		for (File version : from.listFiles()) {
			Files.copy(version.toPath(), new File(to, version.getName()).toPath());
		}
		Properties original = LocalRepository.info(sv, fileId);
		Properties info = LocalRepository.info(sv, copy);
		for (String editor : LocalRepository.editors(original)) {
			boolean here = sv.get(4).equals(original.getProperty("edit." + editor + ".generic"));
			release(sv, here ? fileId : copy, here ? original : info, editor);
		}
		TreeMap<String, String> tree = LocalRepository.tree(sv);
		tree.put(path, copy);
		LocalRepository.saveTree(sv, tree);
		return copy;
	}

	static String newFileId(Vector sv) throws Exception {
		int max = 0;
		String[] ids = LocalRepository.file("projects/" + sv.get(3) + "/files").list();
		if (ids != null) {
			for (String id : ids) {
				max = Math.max(max, Integer.parseInt(id));
			}
		}
		return String.valueOf(max + 1);
	}

	/**
	 * Whether the owner may write the file: its permission bits, which also hold for root.
	 */
	static boolean isWritable(File file) {
		try {
			return Files.getPosixFilePermissions(file.toPath()).contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE);
		} catch (UnsupportedOperationException | java.io.IOException e) {
			return file.canWrite();
		}
	}

	/**
	 * True when the file holds a NUL byte in its first 8000 bytes.
	 */
	public static boolean isBinary(String osPath) throws Exception {
		return isBinary(Files.readAllBytes(new File(osPath).toPath()));
	}

	static boolean isBinary(byte[] data) {
		for (int i = 0; i < data.length && i < 8000; i++) {
			if (data[i] == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The CRC of a local file as the repository computes it for its files.
	 */
	public static String getCRC(String osPath, String type) throws Exception {
		return crc(Files.readAllBytes(new File(osPath).toPath()), type);
	}

	/**
	 * CRC32 of the bytes; ASCII content is read with "\r\n" line ends taken as "\n".
	 */
	static String crc(byte[] data, String type) {
		CRC32 crc = new CRC32();
		if (FILE_TYPE_TEXT.equals(type)) {
			for (int i = 0; i < data.length; i++) {
				if (!(data[i] == '\r' && i + 1 < data.length && data[i + 1] == '\n')) {
					crc.update(data[i]);
				}
			}
		} else {
			crc.update(data);
		}
		return Long.toString(crc.getValue());
	}
}
