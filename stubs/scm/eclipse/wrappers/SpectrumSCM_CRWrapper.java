/*
 * Replacement for the SCM server's client library (scm.eclipse.wrappers), written for SolroTor
 * from the plug-in's calls: the real library talks to an SCM server over the network, which
 * can't be had here. It works on the local repository of LocalRepository.
 */
package scm.eclipse.wrappers;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Change requests of a project's generic.
 */
public class SpectrumSCM_CRWrapper {

	/**
	 * The CRs of the generic: records [Integer number, name, header, description, creator,
	 * createDate, createPhase, currentPhase, HashMap attributes, Vector of file records
	 * [name, version, path, Boolean outForEdit], Boolean inTestingState].
	 */
	public static Vector getCRs(Vector sv) throws Exception {
		LocalRepository.checkSession(sv);
		String testingPhase = LocalRepository.properties("repository.properties").getProperty("testing.phase");
		Vector result = new Vector();
		for (Integer number : LocalRepository.crNumbers(sv)) {
			Properties cr = LocalRepository.properties(LocalRepository.crPath(sv, number.toString()));
			if (!sv.get(4).equals(cr.getProperty("generic"))) {
				continue;
			}
			Vector record = new Vector();
			record.add(number);
			String[] fields = { "name", "header", "description", "creator", "createDate", "createPhase", "currentPhase" };
			for (String field : fields) {
				record.add(cr.getProperty(field, ""));
			}
			HashMap attributes = new HashMap();
			Vector files = new Vector();
			for (String key : cr.stringPropertyNames()) {
				if (key.startsWith("attribute.")) {
					attributes.put(key.substring("attribute.".length()), cr.getProperty(key));
				}
			}
			for (int i = 0; cr.containsKey("file." + i); i++) {
				// "dir|name|version|out"
				String[] file = cr.getProperty("file." + i).split("\\|");
				Vector fileRecord = new Vector();
				fileRecord.add(file[1]);
				fileRecord.add(file[2]);
				fileRecord.add(file[0]);
				fileRecord.add(Boolean.valueOf(file[3]));
				files.add(fileRecord);
			}
			record.add(attributes);
			record.add(files);
			record.add(Boolean.valueOf(cr.getProperty("currentPhase", "").equals(testingPhase)));
			result.add(record);
		}
		return result;
	}

	/**
	 * The CR phases of the repository, in order.
	 */
	public static Vector getPhases(Vector sv) throws Exception {
		LocalRepository.checkSession(sv);
		return new Vector(LocalRepository.lines("phases.txt"));
	}

	/**
	 * The users of the repository, to assign CRs to.
	 */
	public static Vector getUsers(Vector sv) throws Exception {
		LocalRepository.checkSession(sv);
		return new Vector(LocalRepository.users());
	}

	/**
	 * The names of the attributes a CR of the repository holds.
	 */
	public static Vector getAttributeNames(Vector sv) throws Exception {
		LocalRepository.checkSession(sv);
		Vector names = new Vector();
		for (String name : LocalRepository.properties("repository.properties").getProperty("cr.attributes", "").split(",")) {
			if (name.trim().length() > 0) {
				names.add(name.trim());
			}
		}
		return names;
	}

	/**
	 * Creates a CR in the server vector's generic and returns its name. A self-assigned CR
	 * (general false) is assigned to the user and starts in the repository's work phase; a
	 * general CR starts in the first phase, assigned to assignee ("" for nobody).
	 */
	public static String createCR(Vector sv, String header, String description, HashMap attributes, String assignee, boolean general) throws Exception {
		LocalRepository.checkSession(sv);
		String user = (String) sv.get(2);
		if (!LocalRepository.hasPermission(user, general ? LocalRepository.PERM_CREATE_GENERAL_CR : LocalRepository.PERM_CREATE_CR)) {
			throw new Exception("User " + user + " does not have permissions to create " + (general ? "general" : "self-assigned") + " change requests");
		}
		if (header == null || header.trim().length() == 0) {
			throw new Exception("A CR needs a header");
		}
		Properties settings = LocalRepository.properties("repository.properties");
		String phase = general ? LocalRepository.lines("phases.txt").get(0) : settings.getProperty("work.phase");
		if (general && assignee.length() > 0) {
			checkAssignee(sv, assignee);
		}
		List<Integer> numbers = LocalRepository.crNumbers(sv);
		int number = numbers.isEmpty() ? 1 : numbers.get(numbers.size() - 1) + 1;
		Properties cr = new Properties();
		cr.setProperty("number", String.valueOf(number));
		cr.setProperty("name", String.valueOf(number));
		cr.setProperty("header", header.trim());
		cr.setProperty("description", description == null ? "" : description);
		cr.setProperty("creator", user);
		cr.setProperty("assignee", general ? assignee : user);
		cr.setProperty("generic", (String) sv.get(4));
		cr.setProperty("createDate", now());
		cr.setProperty("createPhase", phase);
		cr.setProperty("currentPhase", phase);
		putAttributes(cr, attributes);
		LocalRepository.store(LocalRepository.crPath(sv, String.valueOf(number)), cr);
		return cr.getProperty("name");
	}

	/**
	 * Assigns a CR to a user and sets its header, description and attributes. Assigning to
	 * another user needs the assign-to-others permission; to oneself, the self-assign one.
	 */
	public static void assignCR(Vector sv, String crName, String assignee, String header, String description, HashMap attributes) throws Exception {
		LocalRepository.checkSession(sv);
		String user = (String) sv.get(2);
		checkAssignee(sv, assignee);
		if (!LocalRepository.hasPermission(user, LocalRepository.PERM_ASSIGN_TO_OTHERS)
				&& !(assignee.equals(user) && LocalRepository.hasPermission(user, LocalRepository.PERM_SELF_ASSIGN))) {
			throw new Exception("User " + user + " does not have permissions to assign CRs to " + assignee);
		}
		if (header == null || header.trim().length() == 0) {
			throw new Exception("A CR needs a header");
		}
		Properties cr = findCR(sv, crName);
		cr.setProperty("assignee", assignee);
		cr.setProperty("header", header.trim());
		cr.setProperty("description", description == null ? "" : description);
		for (String key : cr.stringPropertyNames()) {
			if (key.startsWith("attribute.")) {
				cr.remove(key);
			}
		}
		putAttributes(cr, attributes);
		LocalRepository.store(LocalRepository.crPath(sv, cr.getProperty("number")), cr);
	}

	/**
	 * Moves a CR to the next phase of the repository's phase list and keeps the modification
	 * text as a note.
	 */
	public static void progressCR(Vector sv, String crName, int crNumber, String modInfo) throws Exception {
		LocalRepository.checkSession(sv);
		Properties cr = findCR(sv, crName);
		List<String> phases = LocalRepository.lines("phases.txt");
		String phase = cr.getProperty("currentPhase");
		int at = phases.indexOf(phase);
		if (at + 1 >= phases.size()) {
			throw new Exception("CR " + crName + " is in its last phase " + phase + " and cannot be progressed");
		}
		cr.setProperty("currentPhase", phases.get(at + 1));
		addNote(cr, (String) sv.get(2), "Progressed from " + phase + " to " + phases.get(at + 1)
				+ (modInfo == null || modInfo.trim().length() == 0 ? "" : ": " + modInfo.trim()));
		LocalRepository.store(LocalRepository.crPath(sv, cr.getProperty("number")), cr);
	}

	public static void addCRNote(Vector sv, String crName, int crNumber, String note) throws Exception {
		LocalRepository.checkSession(sv);
		if (note == null || note.trim().length() == 0) {
			throw new Exception("The note is empty");
		}
		Properties cr = findCR(sv, crName);
		addNote(cr, (String) sv.get(2), note.trim());
		LocalRepository.store(LocalRepository.crPath(sv, cr.getProperty("number")), cr);
	}

	private static void addNote(Properties cr, String author, String text) {
		int i = 0;
		while (cr.containsKey("note." + i)) {
			i++;
		}
		cr.setProperty("note." + i, now() + "|" + author + "|" + text);
	}

	private static void checkAssignee(Vector sv, String assignee) throws Exception {
		if (!LocalRepository.users().contains(assignee)) {
			throw new Exception("Unknown user " + assignee);
		}
	}

	private static void putAttributes(Properties cr, HashMap attributes) {
		if (attributes != null) {
			for (Object key : attributes.keySet()) {
				Object value = attributes.get(key);
				if (value != null && value.toString().length() > 0) {
					cr.setProperty("attribute." + key, value.toString());
				}
			}
		}
	}

	static String now() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
	}

	/**
	 * An HTML report of a CR; args are [project, CR name].
	 */
	public static String runReport(Vector sv, Vector args) throws Exception {
		LocalRepository.checkSession(sv);
		Vector project = (Vector) sv.clone();
		project.set(3, args.get(0));
		Properties cr = findCR(project, (String) args.get(1));
		StringBuilder html = new StringBuilder("<html><head><title>CR " + escape(cr.getProperty("name")) + "</title></head><body>\n");
		html.append("<h1>CR " + escape(cr.getProperty("name")) + ": " + escape(cr.getProperty("header")) + "</h1>\n<table border=\"1\">\n");
		String[][] rows = { { "Number", "number" }, { "Project", null }, { "Generic", "generic" }, { "Header", "header" }, { "Description", "description" },
				{ "Phase", "currentPhase" }, { "Assigned to", "assignee" }, { "Created by", "creator" }, { "Created", "createDate" }, { "Created in phase", "createPhase" } };
		for (String[] row : rows) {
			String value = row[1] == null ? (String) args.get(0) : cr.getProperty(row[1], "");
			html.append("<tr><th align=\"left\">" + row[0] + "</th><td>" + escape(value) + "</td></tr>\n");
		}
		for (String key : new java.util.TreeSet<String>(cr.stringPropertyNames())) {
			if (key.startsWith("attribute.")) {
				html.append("<tr><th align=\"left\">" + escape(key.substring("attribute.".length())) + "</th><td>" + escape(cr.getProperty(key)) + "</td></tr>\n");
			}
		}
		html.append("</table>\n<h2>Notes</h2>\n<ul>\n");
		for (int i = 0; cr.containsKey("note." + i); i++) {
			// "date|author|text"
			String[] note = cr.getProperty("note." + i).split("\\|", 3);
			html.append("<li>" + escape(note[0]) + " " + escape(note[1]) + ": " + escape(note[2]) + "</li>\n");
		}
		html.append("</ul>\n<h2>Files</h2>\n<ul>\n");
		for (int i = 0; cr.containsKey("file." + i); i++) {
			String[] file = cr.getProperty("file." + i).split("\\|");
			html.append("<li>" + escape(LocalRepository.join(file[0], file[1])) + " version " + escape(file[2])
					+ (Boolean.parseBoolean(file[3]) ? " (out for edit)" : "") + "</li>\n");
		}
		return html.append("</ul>\n</body></html>\n").toString();
	}

	/**
	 * The CR of the project with that name, or an exception saying it isn't there.
	 */
	static Properties findCR(Vector sv, String name) throws Exception {
		for (Integer number : LocalRepository.crNumbers(sv)) {
			Properties cr = LocalRepository.properties(LocalRepository.crPath(sv, number.toString()));
			if (cr.getProperty("name", "").equals(name)) {
				return cr;
			}
		}
		throw new Exception("CR " + name + " not found in project " + sv.get(3));
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
