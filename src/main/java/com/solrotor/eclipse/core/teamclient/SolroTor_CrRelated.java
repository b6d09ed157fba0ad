package com.solrotor.eclipse.core.teamclient;

import java.util.Vector;

import scm.eclipse.wrappers.SpectrumSCM_PermsWrapper;

/**
 * The CR permissions of a server vector's user, as the repository answers them.
 */
public class SolroTor_CrRelated {

	/**
	 * May the user create self-assigned CRs?
	 */
	public static boolean hasCreatePerms(Vector values) throws Exception {
		return SpectrumSCM_PermsWrapper.checkCreatePerms(values);
	}

	/**
	 * May the user create general CRs?
	 */
	public static boolean hasGenCreatePerms(Vector values) throws Exception {
		return SpectrumSCM_PermsWrapper.checkGenCreatePerms(values);
	}

	/**
	 * May the user assign CRs to any user?
	 */
	public static boolean hasAssignToUserPerms(Vector values) throws Exception {
		return SpectrumSCM_PermsWrapper.checkAssignToUserPerms(values);
	}

	/**
	 * May the user assign CRs to himself?
	 */
	public static boolean hasSelfAssignPerms(Vector values) throws Exception {
		return SpectrumSCM_PermsWrapper.checkSelfAssignPerms(values);
	}
}
