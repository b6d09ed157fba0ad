/*
 * Replacement for the SCM server's client library (scm.eclipse.wrappers), written for SolroTor
 * from the plug-in's calls: the real library talks to an SCM server over the network, which
 * can't be had here. It works on the local repository of LocalRepository.
 */
package scm.eclipse.wrappers;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Logins and per-login preferences. A login key is "user@host:port"; a login lasts until logoff
 * or the end of the session.
 */
public class SpectrumSCM_AuthManager {
	private static final Set<String> loggedIn = new HashSet<String>();

	public static synchronized boolean getLoginStatus(String loginKey) {
		return loggedIn.contains(loginKey);
	}

	/**
	 * Logs in when the repository answers to the key's host and port and the password is the
	 * user's; otherwise throws with the reason.
	 */
	public static void login(String loginKey, String password) throws Exception {
		int at = loginKey.lastIndexOf('@');
		int colon = loginKey.lastIndexOf(':');
		if (at <= 0 || colon < at) {
			throw new Exception("Invalid login " + loginKey + ": expected user@host:port");
		}
		String user = loginKey.substring(0, at);
		String host = loginKey.substring(at + 1, colon);
		String port = loginKey.substring(colon + 1);
		Properties settings = LocalRepository.properties("repository.properties");
		if (!host.equalsIgnoreCase(settings.getProperty("host")) || !port.equals(settings.getProperty("port"))) {
			throw new Exception("Unable to connect to " + host + ":" + port + ": no repository answers there");
		}
		String[] entry = LocalRepository.user(user);
		if (entry == null) {
			throw new Exception("Unknown user " + user);
		}
		if (!entry[1].equals(password)) {
			throw new Exception("Invalid password for user " + user);
		}
		synchronized (SpectrumSCM_AuthManager.class) {
			loggedIn.add(loginKey);
		}
	}

	public static synchronized void logoff(String loginKey) throws Exception {
		if (!loggedIn.remove(loginKey)) {
			throw new Exception("User " + loginKey + " is not logged in");
		}
	}

	/**
	 * [use proxy "true"/"false", proxy host, proxy port] of the login.
	 */
	public static Vector getProxyPrefs(String loginKey) throws Exception {
		Properties prefs = preferences(loginKey);
		Vector values = new Vector();
		values.add(prefs.getProperty("proxy.use", "false"));
		values.add(prefs.getProperty("proxy.host", ""));
		values.add(prefs.getProperty("proxy.port", ""));
		return values;
	}

	public static void setProxyPrefs(String loginKey, Vector values) throws Exception {
		String port = ((String) values.get(2)).trim();
		if (port.length() > 0 && !port.matches("\\d{1,5}")) {
			throw new Exception("Invalid proxy port " + port);
		}
		Properties prefs = preferences(loginKey);
		prefs.setProperty("proxy.use", (String) values.get(0));
		prefs.setProperty("proxy.host", ((String) values.get(1)).trim());
		prefs.setProperty("proxy.port", port);
		LocalRepository.store(preferencesPath(loginKey), prefs);
	}

	/**
	 * True when the login checks files of this project and generic out as common by default.
	 */
	public static boolean getCheckoutPref(String loginKey, String project, String generic) throws Exception {
		return Boolean.parseBoolean(preferences(loginKey).getProperty("checkout.common." + project + "." + generic, "false"));
	}

	/**
	 * What an unlock does to the local file: LEAVE, RESET or REMOVE; anything else (the default
	 * READONLY) makes it read-only.
	 */
	public static String getUnlockPref(String loginKey) throws Exception {
		return preferences(loginKey).getProperty("unlock", "READONLY");
	}

	private static Properties preferences(String loginKey) throws Exception {
		return LocalRepository.properties(preferencesPath(loginKey));
	}

	private static String preferencesPath(String loginKey) {
		return "prefs/" + loginKey.replace(':', '_') + ".properties";
	}
}
