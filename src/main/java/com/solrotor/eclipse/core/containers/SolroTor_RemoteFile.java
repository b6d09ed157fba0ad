/*
 * Represents one file in a remote directory, decoded from a positional record, and builds the
 * status label shown for it. The path is copied from the parent directory's fullPath at
 * construction. getLabel reads the current user from the parent's server vector to tell the user's
 * own edits from other people's.
 */
package com.solrotor.eclipse.core.containers;

import java.io.File;
import java.util.Vector;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

public class SolroTor_RemoteFile implements IAdaptable
{

	private String name;
	private String version;
	private boolean isCommon;
	private String editor;
	private String editPlace;
	private int softLockState;
	private SolroTor_RemoteDir parent;
	private String path;

	/**
	 * Reads indexes 0, 2, 4, 5, 6 and 7 and skips 1 and 3; a value above 1 at index 4 marks the
	 * file common, so 2 gives true and 1 gives false.
	 */
	public SolroTor_RemoteFile(final Vector val, final SolroTor_RemoteDir parent)
	{
		super();
		this.name = (String) val.get(0);
		this.version = (String) val.get(2);
		this.isCommon = ((Integer) val.get(4)).intValue() > 1 ? true : false;
		this.editor = (String) val.get(5);
		this.softLockState = ((Integer) val.get(6)).intValue();
		this.editPlace = (String) val.get(7);
		this.parent = parent;
		this.path = parent.fullPath;
	}

	public String getName()
	{
		return this.name;
	}

	public String getVersion()
	{
		return this.version;
	}

	public boolean isCommon()
	{
		return this.isCommon;
	}

	public String getPath()
	{
		return this.path;
	}

	public String getEditor()
	{
		return this.editor;
	}

	public int getSoftLockState()
	{
		return this.softLockState;
	}

	public String getLabel()
	{
		String label = this.path + File.separator + this.name + " - Version " + this.version;

		// A non-empty editor takes priority over the soft lock state and the common tag; only 1
		// and 2 of softLockState add concurrent-edit text, and any other value falls through to
		// the COMMON or UNCOMMON tag.
		if (this.editor != null && this.editor.length() > 0)
		{
			final String repoUser = (String) this.parent.server.get(SolroTor_Server.VEC_USER_NAME_INDEX);
			// When the user at server slot 2 matches the editor, the label shows the edit place
			// rather than the editor's name.
			if (repoUser.equals(this.editor))
			{
				label += ", Out for edit by me to " + this.editPlace;
			}
			else
			{
				label += ", Out for edit by " + this.editor;
			}
		}
		else if (this.getSoftLockState() == 1)
		{
			label += ", Concurrent Edit ";
		}
		else if (this.getSoftLockState() == 2)
		{
			label += ", Concurrent Edit by me to " + this.editPlace;
		}
		else
		{
			if (this.isCommon)
			{
				label += " [COMMON] ";
			}
			else
			{
				label += " [UNCOMMON] ";
			}
		}
		return label;
	}

	@Override
	public Object getAdapter(final Class adapter)
	{
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	public SolroTor_RemoteDir getParent()
	{
		return this.parent;
	}
}
