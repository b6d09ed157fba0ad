/*
 * Replacement for the SCM server's client library (scm.utilities), written for SolroTor from the
 * plug-in's calls: the real library comes with the SCM server and can't be had here.
 */
package scm.utilities;

import java.io.File;

/**
 * File name helpers of the client library.
 */
public class SCMFileMgmt {

	/**
	 * Turns the repository's '/' separators into the local file separator.
	 */
	public static String convertFileSeparator(String path) {
		if (path == null) {
			return null;
		}
		return path.replace('/', File.separatorChar);
	}
}
