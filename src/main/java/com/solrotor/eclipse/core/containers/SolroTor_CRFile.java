/*
 * Represents one file attached to a change request, built from a four-element record and linked to
 * its parent SolroTor_CR, with getLabel formatting it for display.
 */
package com.solrotor.eclipse.core.containers;

import java.io.File;
import java.util.Vector;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

import scm.utilities.SCMFileMgmt;

public class SolroTor_CRFile implements IAdaptable
{

	private String name;
	private String version;
	private String path;
	private SolroTor_CR parent;
	private boolean isOutforEdit;

	/**
	 * Record order is name, version, path, then a Boolean out-for-edit flag at index 3.
	 */
	public SolroTor_CRFile(final Vector val, final SolroTor_CR parent)
	{
		super();
		this.name = (String) val.get(0);
		this.version = (String) val.get(1);
		this.path = (String) val.get(2);
		this.parent = parent;
		isOutforEdit = ((Boolean) val.get(3)).booleanValue();
	}

	public String getName()
	{
		return this.name;
	}

	public String getVersion()
	{
		return this.version;
	}

	public String getPath()
	{
		return this.path;
	}

	/**
	 * The path goes through SCMFileMgmt.convertFileSeparator before the platform separator and
	 * name are added; a file out for edit shows that status instead of its version, so a file at
	 * version 3 not out for edit ends in "x.java - Version 3".
	 */
	public String getLabel()
	{
		String label = SCMFileMgmt.convertFileSeparator(this.path) + File.separator + this.name;
		if (this.isOutforEdit)
		{
			label += " Out for Edit";
		}
		else
		{
			label += " - Version " + this.version;
		}
		return label;
	}

	@Override
	public Object getAdapter(final Class adapter)
	{
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	public SolroTor_CR getParent()
	{
		return this.parent;
	}

	public boolean isOutForEdit()
	{
		return this.isOutforEdit;
	}
}
