package com.solrotor.eclipse.ui;

import com.solrotor.eclipse.core.SolroTor_CorePlugin;

import org.eclipse.core.runtime.QualifiedName;

/**
 * Names shared by the plug-in: the persistent properties (all qualified by
 * SolroTor_CorePlugin.Plugin_ID), the preference keys and fixed labels.
 */
public class SolroTor_Constants {
	public static final String PluginID = SolroTor_CorePlugin.Plugin_ID;

	// Preference key of the external CR report viewer command.
	public static final String REPORT_VIEWER = "REPORT_VIEWER";

	// Project: the server name ("user@host:port (project->generic)").
	public static final QualifiedName SERVER_QUALIFIED_NAME = new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "server");
	// File: CHECKED_OUT_TAG while checked out, null otherwise.
	public static final QualifiedName STATUS_QUALIFIED_NAME = new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "status");
	// Project: the repository path of the project root; null or "." is the repository root.
	public static final QualifiedName LOCAL_ROOT_QUALIFIED_NAME = new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "localroot");
	// Project: the Workspace Synchronizer's exclude and include patterns.
	public static final QualifiedName EXCLUDE_FILES_QUALIFIED_NAME = new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "excludefiles");
	public static final QualifiedName INCLUDE_FILES_QUALIFIED_NAME = new QualifiedName(SolroTor_CorePlugin.Plugin_ID, "includefiles");

	public static final String CHECKED_OUT_TAG = "CHECKED_OUT";
	// Label suffix of a compare side that holds a checked-out repository copy.
	public static final String CHECKED_OUT_TEXT = "(Checked Out)";
}
