/*
 * Models a directory in the remote source tree: its name, its full path and the server vector used
 * to query it. getMembers asks the tree wrapper for the children at fullPath. It builds child
 * directories that share this server vector and point back to this one, followed by
 * SolroTor_RemoteFile entries. Top-level directories created by SolroTor_Server have a null
 * parent.
 */
package com.solrotor.eclipse.core.containers;

import java.util.Vector;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;

import scm.eclipse.wrappers.SpectrumSCM_TreeWrapper;

public class SolroTor_RemoteDir implements IAdaptable
{

	private String name;
	public String fullPath;
	public Vector server;
	private SolroTor_RemoteDir parent;

	/**
	 * val holds the name at index 0 and the full path at index 1; svr is kept as the same Vector
	 * reference.
	 */
	public SolroTor_RemoteDir(final Vector val, final Vector svr, final SolroTor_RemoteDir parent)
	{
		super();
		this.name = (String) val.get(0);
		this.fullPath = (String) val.get(1);
		this.server = svr;
		this.parent = parent;
	}

	public String getName()
	{
		return this.name;
	}

	public Object[] getMembers() throws TeamException
	{
		try
		{
			final Vector in = SpectrumSCM_TreeWrapper.getMembers(this.server, this.fullPath);
			if (in.size() == 0)
			{
				return new Object[0];
			}

			// The first element is a header with the directory and file counts; removing it shifts
			// the records so directories sit at 0 to dir_count-1 and files follow, e.g. a header
			// of 2 and 3 gives a five-slot array with directories at 0-1 and files at 2-4.
			Vector val = (Vector) in.remove(0);
			final int dir_count = ((Integer) val.get(0)).intValue();
			final int file_count = ((Integer) val.get(1)).intValue();
			final Object[] result = new Object[dir_count + file_count];
			for (int i = 0; i < dir_count; i++)
			{
				val = (Vector) in.get(i);
				result[i] = new SolroTor_RemoteDir(val, this.server, this);
			}
			for (int j = 0; j < file_count; j++)
			{
				val = (Vector) in.get(dir_count + j);
				result[dir_count + j] = new SolroTor_RemoteFile(val, this);
			}
			return result;
		}
		catch (final Exception e)
		{
			// Any failure, including a header whose counts exceed the records present, is rethrown
			// as TeamException code -6.
			throw new TeamException(new Status(Status.ERROR, "com.solrotor.eclipse.ui", -6, e.getMessage(), e));
		}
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

	public Vector getServer()
	{
		return this.server;
	}
	
	/**
	 * Two directories are equal when the joined server key, full path and name all match as one
	 * string.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof SolroTor_RemoteDir))
			return false;
		
		SolroTor_RemoteDir dir = (SolroTor_RemoteDir)obj;
		String uname1 = buildName(dir.server)+":"+dir.fullPath+":"+dir.name;
		String uname2 = buildName(this.server)+":"+this.fullPath+":"+this.name;
		if(uname1.equals(uname2))
			return true;
		
		return false;
	}
	
	/**
	 * Builds user@host:port (project->generic) from server slots 2, 0, 1, 3 and 4; each of those
	 * five slots must hold a String or the cast throws.
	 */
	private String buildName(Vector val)
	{
		String name = (String)val.get(2)+"@";
		name += (String)val.get(0)+":"+(String)val.get(1)+" (";
		name += (String)val.get(3)+"->"+(String)val.get(4)+")";
		
		return name;
	}
}
