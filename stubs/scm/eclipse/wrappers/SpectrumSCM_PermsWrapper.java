/*
 * Replacement for the SCM server's client library (scm.eclipse.wrappers), written for SolroTor
 * from the plug-in's calls: the real library talks to an SCM server over the network, which
 * can't be had here. It works on the local repository of LocalRepository.
 */
package scm.eclipse.wrappers;

import java.util.Vector;

/**
 * The permissions of a server vector's user (users.txt).
 */
public class SpectrumSCM_PermsWrapper {

	public static boolean checkExtractPerms(Vector sv) throws Exception {
		return check(sv, LocalRepository.PERM_EXTRACT);
	}

	public static boolean checkDeletePerms(Vector sv) throws Exception {
		return check(sv, LocalRepository.PERM_DELETE);
	}

	public static boolean checkMoveRenamePerms(Vector sv) throws Exception {
		return check(sv, LocalRepository.PERM_MOVE_RENAME);
	}

	public static boolean checkCreatePerms(Vector sv) throws Exception {
		return check(sv, LocalRepository.PERM_CREATE_CR);
	}

	public static boolean checkGenCreatePerms(Vector sv) throws Exception {
		return check(sv, LocalRepository.PERM_CREATE_GENERAL_CR);
	}

	public static boolean checkAssignToUserPerms(Vector sv) throws Exception {
		return check(sv, LocalRepository.PERM_ASSIGN_TO_OTHERS);
	}

	public static boolean checkSelfAssignPerms(Vector sv) throws Exception {
		return check(sv, LocalRepository.PERM_SELF_ASSIGN);
	}

	private static boolean check(Vector sv, String permission) throws Exception {
		LocalRepository.checkSession(sv);
		return LocalRepository.hasPermission((String) sv.get(2), permission);
	}
}
