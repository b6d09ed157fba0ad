package com.solrotor.eclipse.core;

import com.solrotor.eclipse.core.containers.SolroTor_Server;
import com.solrotor.eclipse.ui.SolroTor_Constants;
import com.solrotor.eclipse.ui.SolroTor_UIPlugin;
import com.solrotor.eclipse.ui.misc.SolroTor_Decorator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;

/**
 * Registry of the repository references (server vectors) and of the plug-in preferences, both
 * kept in the plug-in's state location across restarts.
 */
public class SolroTor_ServerManager {
	private static final String SERVERS_FILE = "servers.properties";
	private static final String PREFERENCES_FILE = "preferences.properties";

	// Server vectors in the order they were added.
	private Vector servers = new Vector();

	public SolroTor_ServerManager() {
		Properties props = load(SERVERS_FILE);
		for (int i = 0; props.containsKey(i + ".host"); i++) {
			Vector sv = new Vector();
			sv.add(props.getProperty(i + ".host"));
			sv.add(props.getProperty(i + ".port"));
			sv.add(props.getProperty(i + ".user"));
			sv.add(props.getProperty(i + ".project"));
			sv.add(props.getProperty(i + ".generic"));
			servers.add(sv);
		}
	}

	/**
	 * "user@host:port", the login key of the AuthManager.
	 */
	public static String buildShortName(Vector sv) {
		return (String) sv.get(SolroTor_Server.VEC_USER_NAME_INDEX) + "@" + (String) sv.get(SolroTor_Server.VEC_SERVER_HOST_INDEX) + ":"
				+ (String) sv.get(SolroTor_Server.VEC_SERVER_PORT_INDEX);
	}

	/**
	 * "user@host:port (project->generic)", the server name.
	 */
	public static String buildName(Vector sv) {
		return buildShortName(sv) + " (" + (String) sv.get(SolroTor_Server.VEC_PROJECT_INDEX) + "->"
				+ (String) sv.get(SolroTor_Server.VEC_GENERIC_INDEX) + ")";
	}

	/**
	 * The repository path of a location in the project: the project's "localroot" (null or "."
	 * is the repository root) joined with the path below the project, with local separators.
	 * Never null; "." stands for the repository root.
	 */
	public static String getRepositoryPath(String osLocation, IProject project) {
		String localRoot = null;
		try {
			localRoot = project.getPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME);
		} catch (CoreException e) {
			SolroTor_UIPlugin.logError("Unable to read the local root of " + project.getName(), e);
		}
		if (localRoot == null || localRoot.length() == 0) {
			localRoot = ".";
		}
		String projectLocation = project.getLocation().toOSString();
		String below = "";
		if (osLocation.startsWith(projectLocation)) {
			below = osLocation.substring(projectLocation.length());
		}
		while (below.startsWith(File.separator)) {
			below = below.substring(1);
		}
		if (below.length() == 0) {
			return localRoot;
		}
		if (localRoot.equals(".")) {
			return below;
		}
		return localRoot + File.separator + below;
	}

	public synchronized boolean checkName(String name) {
		return findServer(name) != null;
	}

	/**
	 * A new SolroTor_Server on a copy of the stored vector, or null for an unknown name.
	 */
	public synchronized SolroTor_Server getServer(String name) {
		Vector sv = findServer(name);
		if (sv == null) {
			return null;
		}
		return new SolroTor_Server(name, (Vector) sv.clone());
	}

	/**
	 * New server objects for one view: each view has its own, flagged for CRs or folders.
	 */
	public synchronized Object[] getServerRoots(boolean isCRView) {
		Object[] roots = new Object[servers.size()];
		for (int i = 0; i < servers.size(); i++) {
			Vector sv = (Vector) ((Vector) servers.get(i)).clone();
			SolroTor_Server server = new SolroTor_Server(buildName(sv), sv);
			server.setViewFlag(isCRView);
			roots[i] = server;
		}
		return roots;
	}

	/**
	 * Adds a reference; false when one with the same name exists already.
	 */
	public synchronized boolean addServer(Vector sv) throws TeamException {
		if (checkName(buildName(sv))) {
			return false;
		}
		servers.add(sv.clone());
		saveServers();
		return true;
	}

	public synchronized void removeServer(SolroTor_Server server) throws TeamException {
		servers.remove(findServer(server.getName()));
		saveServers();
	}

	/**
	 * Shares a project with a repository reference: maps the team provider and sets the
	 * project's "server" and "localroot" (its repository path, "." for the root).
	 */
	public void connectProject(IProject project, String serverName, String localRoot) throws CoreException {
		project.setPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME, serverName);
		project.setPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME, localRoot);
		RepositoryProvider.map(project, SolroTor_RepositoryProvider.ID);
		SolroTor_Decorator.getDecorator().refresh();
	}

	/**
	 * Unshares a project: unmaps the team provider and clears "server" and "localroot".
	 */
	public void disconnectProject(IProject project, IProgressMonitor monitor) throws CoreException {
		RepositoryProvider.unmap(project);
		project.setPersistentProperty(SolroTor_Constants.SERVER_QUALIFIED_NAME, null);
		project.setPersistentProperty(SolroTor_Constants.LOCAL_ROOT_QUALIFIED_NAME, null);
	}

	public HashMap getPreferences() throws TeamException {
		return new HashMap(load(PREFERENCES_FILE));
	}

	public synchronized void savePreference(String key, String value) throws TeamException {
		Properties props = load(PREFERENCES_FILE);
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
		save(PREFERENCES_FILE, props);
	}

	private Vector findServer(String name) {
		if (name == null) {
			return null;
		}
		for (int i = 0; i < servers.size(); i++) {
			Vector sv = (Vector) servers.get(i);
			if (buildName(sv).equals(name)) {
				return sv;
			}
		}
		return null;
	}

	private void saveServers() throws TeamException {
		Properties props = new Properties();
		String[] keys = { "host", "port", "user", "project", "generic" };
		for (int i = 0; i < servers.size(); i++) {
			Vector sv = (Vector) servers.get(i);
			for (int j = 0; j < keys.length; j++) {
				props.setProperty(i + "." + keys[j], (String) sv.get(j));
			}
		}
		save(SERVERS_FILE, props);
	}

	private static File stateFile(String name) {
		return SolroTor_UIPlugin.getUIPlugin().getStateLocation().append(name).toFile();
	}

	private static Properties load(String name) {
		Properties props = new Properties();
		File file = stateFile(name);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				SolroTor_UIPlugin.logError("Unable to read " + file, e);
			}
		}
		return props;
	}

	private static void save(String name, Properties props) throws TeamException {
		try (OutputStream out = new FileOutputStream(stateFile(name))) {
			props.store(out, "SolroTor " + name);
		} catch (IOException e) {
			throw new TeamException(new Status(IStatus.ERROR, SolroTor_Constants.PluginID, -6, e.getMessage(), e));
		}
	}
}
