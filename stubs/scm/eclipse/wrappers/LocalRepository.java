/*
 * Replacement for the SCM server's client library (scm.eclipse.wrappers), written for SolroTor
 * from the plug-in's calls: the real library talks to an SCM server over the network, which
 * can't be had here. This class does the server's work itself, on a repository kept in plain
 * files on local disk.
 */
package scm.eclipse.wrappers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The repository on disk. Its folder is the system property "scm.repository" (default
 * ~/.scm-repository); the first use fills it from the seed shipped beside this class.
 *
 * <pre>
 * repository.properties      host, port the repository answers to; testing.phase; concurrent.editors.max
 * users.txt                  name:password:permission,permission,...
 * phases.txt                 the CR phases in order
 * prefs/&lt;user@host_port&gt;.properties   a login's preferences (proxy, check-out, unlock)
 * projects/&lt;project&gt;/generics.txt      the project's generics
 * projects/&lt;project&gt;/&lt;generic&gt;.tree      "fileId dir/name" per file of the generic; generics
 *                                        holding the same fileId share (make common) that file
 * projects/&lt;project&gt;/files/&lt;fileId&gt;/info.properties   type, concurrent, head, edit.&lt;user&gt;.*
 * projects/&lt;project&gt;/files/&lt;fileId&gt;/&lt;n&gt;   the content of version n
 * projects/&lt;project&gt;/crs/&lt;number&gt;.properties     a change request
 * </pre>
 */
final class LocalRepository {
	static final String PERM_CREATE_CR = "createCR";
	static final String PERM_CREATE_GENERAL_CR = "createGeneralCR";
	static final String PERM_ASSIGN_TO_OTHERS = "assignToOthers";
	static final String PERM_SELF_ASSIGN = "selfAssign";
	static final String PERM_EXTRACT = "extract";
	static final String PERM_DELETE = "delete";
	static final String PERM_MOVE_RENAME = "moveRename";

	private LocalRepository() {
	}

	static synchronized File root() throws IOException {
		String dir = System.getProperty("scm.repository", new File(System.getProperty("user.home"), ".scm-repository").getPath());
		File root = new File(dir);
		if (!new File(root, "repository.properties").exists()) {
			seed(root);
		}
		return root;
	}

	/**
	 * Copies the seed (the files listed in seed/FILES beside this class) into a new repository.
	 */
	private static void seed(File root) throws IOException {
		for (String name : readLines(LocalRepository.class.getResourceAsStream("seed/FILES"))) {
			try (InputStream in = LocalRepository.class.getResourceAsStream("seed/" + name)) {
				if (in == null) {
					throw new IOException("Seed file " + name + " is missing");
				}
				File target = new File(root, name);
				target.getParentFile().mkdirs();
				Files.write(target.toPath(), in.readAllBytes());
			}
		}
	}

	// ---------------------------------------------------------------- plain files

	static File file(String path) throws IOException {
		return new File(root(), path);
	}

	static Properties properties(String path) throws IOException {
		Properties props = new Properties();
		File f = file(path);
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				props.load(in);
			}
		}
		return props;
	}

	static void store(String path, Properties props) throws IOException {
		File f = file(path);
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			props.store(out, null);
		}
	}

	static List<String> lines(String path) throws IOException {
		File f = file(path);
		if (!f.exists()) {
			return new ArrayList<String>();
		}
		try (InputStream in = new FileInputStream(f)) {
			return readLines(in);
		}
	}

	private static List<String> readLines(InputStream in) throws IOException {
		List<String> result = new ArrayList<String>();
		for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				result.add(line);
			}
		}
		return result;
	}

	static void writeLines(String path, List<String> lines) throws IOException {
		File f = file(path);
		f.getParentFile().mkdirs();
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			text.append(line).append('\n');
		}
		Files.write(f.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- users and logins

	/**
	 * The users.txt entry of a user: [name, password, permissions], or null.
	 */
	static String[] user(String name) throws IOException {
		for (String line : lines("users.txt")) {
			String[] fields = (line + ":").split(":", 3);
			if (fields[0].equals(name)) {
				return new String[] { fields[0], fields[1], fields[2].replace(":", "") };
			}
		}
		return null;
	}

	static List<String> users() throws IOException {
		List<String> names = new ArrayList<String>();
		for (String line : lines("users.txt")) {
			names.add(line.split(":")[0]);
		}
		return names;
	}

	static boolean hasPermission(String userName, String permission) throws IOException {
		String[] user = user(userName);
		return user != null && Arrays.asList(user[2].split(",")).contains(permission);
	}

	/**
	 * The login key "user@host:port" of a server vector [host, port, user, project, generic].
	 */
	static String loginKey(Vector sv) {
		return sv.get(2) + "@" + sv.get(0) + ":" + sv.get(1);
	}

	/**
	 * Checks that the server vector's user is logged in and that its project and generic exist.
	 */
	static void checkSession(Vector sv) throws Exception {
		String key = loginKey(sv);
		if (!SpectrumSCM_AuthManager.getLoginStatus(key)) {
			throw new Exception("User " + sv.get(2) + " is not logged in to " + key);
		}
		String project = (String) sv.get(3);
		if (!file("projects/" + project + "/generics.txt").exists()) {
			throw new Exception("Project " + project + " does not exist");
		}
		if (!lines("projects/" + project + "/generics.txt").contains(sv.get(4))) {
			throw new Exception("Generic " + sv.get(4) + " does not exist in project " + project);
		}
	}

	// ---------------------------------------------------------------- files of a generic

	/**
	 * The files of a generic: repository path ("dir/name") to fileId, sorted by path.
	 */
	static TreeMap<String, String> tree(Vector sv) throws IOException {
		TreeMap<String, String> tree = new TreeMap<String, String>();
		for (String line : lines(treePath(sv))) {
			int space = line.indexOf(' ');
			tree.put(line.substring(space + 1), line.substring(0, space));
		}
		return tree;
	}

	static void saveTree(Vector sv, TreeMap<String, String> tree) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String path : tree.keySet()) {
			lines.add(tree.get(path) + " " + path);
		}
		writeLines(treePath(sv), lines);
	}

	private static String treePath(Vector sv) {
		return "projects/" + sv.get(3) + "/" + sv.get(4) + ".tree";
	}

	/**
	 * A repository path with '/' separators and no leading, trailing or "./" parts.
	 */
	static String normalize(String path) {
		String p = path == null ? "" : path.replace('\\', '/');
		while (p.startsWith("./")) {
			p = p.substring(2);
		}
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p.equals(".") ? "" : p;
	}

	static String join(String dir, String name) {
		String d = normalize(dir);
		return d.length() == 0 ? name : d + "/" + name;
	}

	static Properties info(Vector sv, String fileId) throws IOException {
		return properties(infoPath(sv, fileId));
	}

	static void saveInfo(Vector sv, String fileId, Properties info) throws IOException {
		store(infoPath(sv, fileId), info);
	}

	private static String infoPath(Vector sv, String fileId) {
		return "projects/" + sv.get(3) + "/files/" + fileId + "/info.properties";
	}

	static int head(Properties info) {
		return Integer.parseInt(info.getProperty("head", "1"));
	}

	static byte[] content(Vector sv, String fileId, int version) throws IOException {
		return Files.readAllBytes(file("projects/" + sv.get(3) + "/files/" + fileId + "/" + version).toPath());
	}

	/**
	 * The generics of the project that hold this fileId.
	 */
	static List<String> genericsSharing(Vector sv, String fileId) throws IOException {
		List<String> result = new ArrayList<String>();
		for (String generic : lines("projects/" + sv.get(3) + "/generics.txt")) {
			Vector other = (Vector) sv.clone();
			other.set(4, generic);
			if (tree(other).containsValue(fileId)) {
				result.add(generic);
			}
		}
		return result;
	}

	/**
	 * The users that have the file out for edit, in the order they checked it out.
	 */
	static List<String> editors(Properties info) {
		List<String> result = new ArrayList<String>();
		for (String name : info.getProperty("editors", "").split(",")) {
			if (name.length() > 0) {
				result.add(name);
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- change requests

	static String crPath(Vector sv, String number) {
		return "projects/" + sv.get(3) + "/crs/" + number + ".properties";
	}

	/**
	 * The CR numbers of the project, in ascending order.
	 */
	static List<Integer> crNumbers(Vector sv) throws IOException {
		List<Integer> numbers = new ArrayList<Integer>();
		String[] names = file("projects/" + sv.get(3) + "/crs").list();
		if (names != null) {
			for (String name : names) {
				if (name.endsWith(".properties")) {
					numbers.add(Integer.valueOf(name.substring(0, name.length() - ".properties".length())));
				}
			}
		}
		numbers.sort(null);
		return numbers;
	}
}
