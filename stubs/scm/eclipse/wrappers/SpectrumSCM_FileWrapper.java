/*
 * Replacement for the SCM server's client library (scm.eclipse.wrappers), written for SolroTor
 * from the plug-in's calls: the real library talks to an SCM server over the network, which
 * can't be had here. It works on the local repository of LocalRepository.
 */
package scm.eclipse.wrappers;

import java.io.File;
import java.nio.file.Files;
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
