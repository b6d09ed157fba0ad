/*
 * Replacement for the SCM server's client library (scm.eclipse.wrappers), written for SolroTor
 * from the plug-in's calls: the real library talks to an SCM server over the network, which
 * can't be had here. It works on the local repository of LocalRepository.
 */
package scm.eclipse.wrappers;

import java.util.HashMap;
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
