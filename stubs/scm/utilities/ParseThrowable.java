/*
 * Replacement for the SCM server's client library (scm.utilities), written for SolroTor from the
 * plug-in's calls: the real library comes with the SCM server and can't be had here.
 */
package scm.utilities;

/**
 * Turns exception texts into messages fit for a dialog.
 */
public class ParseThrowable {

	public static String tidyExceptionMessage(Throwable t) {
		if (t == null) {
			return "";
		}
		Throwable cause = t;
		while (cause.getCause() != null && cause.getMessage() == null) {
			cause = cause.getCause();
		}
		return tidyExceptionMessage(cause.getMessage() == null ? cause.toString() : cause.getMessage());
	}

	/**
	 * Drops the exception class names that wrapping puts in front of a message
	 * ("java.lang.Exception: java.io.IOException: text" gives "text") and trims it.
	 */
	public static String tidyExceptionMessage(String message) {
		if (message == null) {
			return "";
		}
		String text = message.trim();
		while (text.matches("(?s)^[a-z][\\w$]*(\\.[\\w$]+)+(Exception|Error|Throwable):.*")) {
			text = text.substring(text.indexOf(':') + 1).trim();
		}
		return text;
	}
}
